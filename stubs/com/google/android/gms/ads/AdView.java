// Stand-in for Google Mobile Ads' AdView: an empty View a layout can hold; it never loads or shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Like the real view, the ad unit id may be set once only. */
	public void setAdUnitId(String adUnitId) {
		if (this.adUnitId != null) {
			throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
		}
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
	}

	/** There is no ad service: the request loads nothing and the view stays empty. */
	public void loadAd(AdRequest request) {
	}
}
