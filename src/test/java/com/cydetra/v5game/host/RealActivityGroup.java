package com.cydetra.v5game.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host set-up: replaces Robolectric's fake ActivityGroup so its LocalActivityManager starts children. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
