/*
 * Hands the pager page views that were built beforehand: instantiateItem adds the page at a
 * position to the container and returns that same view as its key, isViewFromObject compares the
 * two by identity, and destroyItem removes the view again.
 */
package com.zalviro;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the help tips pager, one view each.
 */
public class HelpTipsPagerAdapter extends PagerAdapter {

	private List<View> pages;

	public HelpTipsPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
