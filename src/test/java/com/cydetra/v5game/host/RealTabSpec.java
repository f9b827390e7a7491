package com.cydetra.v5game.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host set-up: replaces Robolectric's fake TabSpec so the framework's own one runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
