/*
 * Sizing helper that the gallery uses to turn its fixed dp height into pixels.
 */
package com.zalviro.infgallery.util;

import android.content.Context;
import android.util.TypedValue;

public class AndroidUtils {

	/**
	 * Density-independent pixels to pixels of this screen.
	 */
	public static int convertToPix(Context context, int dp) {
		// Rounds to the nearest pixel: 40 dp at density 1.5 gives 60.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}
}
