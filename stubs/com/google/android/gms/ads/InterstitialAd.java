// Stand-in for Google Mobile Ads' InterstitialAd: nothing ever loads (the app never calls loadAd), so nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	private final Context context;
	private String adUnitId;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** No ad is ever requested through this stand-in, so none is ever loaded. */
	public boolean isLoaded() {
		return false;
	}

	/** Shows nothing: there is never a loaded ad. */
	public void show() {
	}
}
