// Stand-in for Google Mobile Ads' InterstitialAd: the ad service is not rebuilt, so a request loads nothing and nothing is shown.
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

	/** There is no ad service: the request loads nothing. */
	public void loadAd(AdRequest request) {
	}

	/** No ad is ever loaded through this stand-in. */
	public boolean isLoaded() {
		return false;
	}

	/** Shows nothing: there is never a loaded ad. */
	public void show() {
	}
}
