/*
 * Wraps the platform Gallery so its item list looks endless. Each setter installs an adapter and
 * then selects the middle position, which leaves room to scroll in both directions; the
 * no-argument overload supplies seven built-in menu icons with their titles.
 */
package com.zalviro.infgallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

import com.zalviro.R;

public class InfiniteGallery extends Gallery {

	public InfiniteGallery(Context context) {
		super(context);
		init();
	}

	public InfiniteGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public InfiniteGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Two-pixel gaps between items, set once from every constructor through init().
		setSpacing(2);
		// Disable fading of edges
		setHorizontalFadingEdgeEnabled(false);
	}
	
	public void setCachedImages(String[] imagePaths) {
		setAdapter(new InfiniteGalleryCachedAdapter(getContext(), imagePaths));
		// The selection has to be set after setAdapter, because getCount() reads the count of the
		// newly installed adapter.
		setSelection(getCount() / 2);
	}
	
	public void setResourceImages(int[] imageIds, String[] imageTexts) {
		setAdapter(new InfiniteGalleryResourceAdapter(getContext(), imageIds, imageTexts));
		// With the resource adapter the count is Integer.MAX_VALUE, so the middle is 1073741823;
		// with seven images 1073741823 % 7 is 0, so the first image is selected.
		setSelection(getCount() / 2);
	}

	public void setResourceImages() {
		// menuTitles must hold at least seven entries, because the adapter looks up a title by the
		// same index as each icon.
		String[] imageTexts = getResources().getStringArray(R.array.menuTitles); 
	    setAdapter(new InfiniteGalleryResourceAdapter(getContext(),
				new int[]{
	    				  R.drawable.menu_add
	    				, R.drawable.menu_search
	    				, R.drawable.menu_star
	    				, R.drawable.menu_help
	    				, R.drawable.menu_home
	    				, R.drawable.menu_allfriends
	    				, R.drawable.menu_fav
	    		},
	    		imageTexts));
		setSelection(getCount() / 2);
	}

}
