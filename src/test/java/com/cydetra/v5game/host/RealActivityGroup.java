/*
 * Robolectric shadow that lets ActivityGroup's own framework code run and replaces only its focus
 * lookup, which goes to the group's window; the TabActivity shadow inherits this behaviour.
 */
package com.cydetra.v5game.host;

import android.app.ActivityGroup;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host set-up: replaces Robolectric's fake ActivityGroup so its LocalActivityManager starts children, and
 * answers getCurrentFocus from the window, as the framework does (the menu pops up at the focused view).
 */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {

	/**
	 * Robolectric injects the ActivityGroup this shadow belongs to, and getCurrentFocus reaches
	 * the window through it.
	 */
	@RealObject
	private ActivityGroup group;

	@Implementation
	protected View getCurrentFocus() {
		return group.getWindow().getCurrentFocus();
	}
}
