/*
 * Robolectric shadow that gives a fixed answer in place of a static method of a framework class
 * outside the public SDK.
 */
package com.cydetra.v5game.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host set-up: LocalActivityManager asks this hidden class about every intent; no intent here is a sandbox one. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Both arguments are ignored, so the answer is the same for every context and intent.
		return false;
	}
}
