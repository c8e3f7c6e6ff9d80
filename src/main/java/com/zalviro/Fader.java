/*
 * Sets the start alpha at once, then animates to the end alpha over 500 ms with the view's
 * property animator.
 */
package com.zalviro;

import android.app.Activity;
import android.view.View;

/**
 * Fades a view of an activity in or out.
 */
public class Fader {

	private static final int DURATION = 500;

	public static void alphaAnimationShow(Activity activity, int viewId) {
		fade(activity.findViewById(viewId), 0f, 1f);
	}

	public static void alphaAnimationHide(Activity activity, int viewId) {
		fade(activity.findViewById(viewId), 1f, 0f);
	}

	private static void fade(View view, float from, float to) {
		view.setAlpha(from);
		// The property animator starts by itself, so no start call is needed.
		view.animate().alpha(to).setDuration(DURATION);
	}
}
