/*
 * Shows help tips as swipeable pages with a dot indicator, and may show a full-screen ad when one
 * page is reached. onCreate starts loading the interstitial first, so it can load while the user
 * reads. It then builds one page view per tip through addPage into mPages, which the pager adapter
 * receives. The page-change listener shows the ad only when index 6 is selected, ads are on and
 * loading has finished.
 */
package com.zalviro;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class HelpTipsActivity extends BaseRecieptsActivity {
	
	private ViewPager mPager;
	private List<View> mPages;
	private LinearLayout mainContainer;
	private InterstitialAd interstitial;
	
	/**
	 * Inflates one page, fills its texts and appends it to mPages, which must be created before
	 * the first call.
	 */
	private void addPage(String description, String title) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View page = inflater.inflate(R.layout.pager_description, null);

        TextView descriptionT = (TextView)page.findViewById(R.id.pagerDescription);
        descriptionT.setText(description);

        TextView titleT = (TextView)page.findViewById(R.id.pagerTitle);
        titleT.setText(title);
        
        mPages.add(page);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));

	    // Create ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    interstitial.loadAd(adRequest);
		
		FrameLayout content = (FrameLayout)findViewById(R.id.content_frame_main);
	    LayoutInflater inflator=getLayoutInflater();
		this.mainContainer = (LinearLayout) inflator.inflate(R.layout.tipshelp, null); 
		content.addView(mainContainer);
		
		String[] helpTips = getResources().getStringArray(R.array.tips_message);
		String[] helpTipsTitle = getResources().getStringArray(R.array.tips_titles);
		
		// Titles are matched to messages by index, so the titles array needs at least as many
		// entries as the messages array; any extra titles are ignored.
		int i=0;
		mPages = new ArrayList<View>();
		for (String helpText : helpTips) {
			addPage(helpText,helpTipsTitle[i]);
			++i;
		}
		
		HelpTipsPagerAdapter pagerAdapter = new HelpTipsPagerAdapter(mPages);
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(pagerAdapter);
        mPager.setCurrentItem(0);
        
        CirclePageIndicator mTitleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mTitleIndicator.setViewPager(mPager);
        mTitleIndicator.setCurrentItem(0);
        // Horizontal, matching the pager's sideways swipe.
        mTitleIndicator.setOrientation(LinearLayout.HORIZONTAL);
        // Dot radius, which the indicator library takes in pixels.
        mTitleIndicator.setRadius(10);
        // The listener is given to the indicator, which setViewPager registered on the pager, so
        // page changes reach it through the indicator.
        mTitleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
        	// If the ad has not finished loading, nothing is shown and nothing retries; selecting
        	// index 6 again shows the ad once it has loaded.
        	if (position == 6) {
				//Show ads
        		if (PaidProperties.isAdvOn(getBaseContext())) {
        			if (interstitial.isLoaded()) {
        				interstitial.show();
        			}
        	    }
	        }
        }});
	}
	
	/**
	 * Closes the help screen without showing any ad; the View argument is not used.
	 */
	public void butSkipClick(final View v) {
		finish();
	}
}
