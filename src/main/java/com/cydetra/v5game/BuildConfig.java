package com.cydetra.v5game;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
