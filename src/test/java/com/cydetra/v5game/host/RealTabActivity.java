package com.cydetra.v5game.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host set-up: replaces Robolectric's fake TabActivity so the framework's own one runs. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
