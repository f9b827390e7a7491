/*
 * Scales to the exact size with filtering and does not keep the aspect ratio, so 200 x 100 scaled
 * to 50 x 50 is squashed.
 */
package com.cydetra.v5game.utils;

import android.graphics.Bitmap;

/**
 * Bitmap scaling.
 */
public class ImageScaleUtil {

	/** A copy of bitmap scaled to newWidth x newHeight pixels. */
	public static Bitmap zoomImage(int newWidth, int newHeight, Bitmap bitmap) {
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
