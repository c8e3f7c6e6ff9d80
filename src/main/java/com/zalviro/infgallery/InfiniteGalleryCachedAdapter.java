/*
 * Reports Integer.MAX_VALUE items so the gallery can scroll practically without end, and folds
 * every position back onto the file array with a modulo. Each getView call builds a new ImageView
 * one third of the screen wide and 40 dp high, and decodes its file from disk.
 */
package com.zalviro.infgallery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zalviro.infgallery.util.AndroidUtils;

/**
 * Repeats a set of image files endlessly, like InfiniteGalleryResourceAdapter: position maps to
 * index position % imagePaths.length.
 */
public class InfiniteGalleryCachedAdapter extends BaseAdapter {

	private static final int G_ITEM_HEIGHT = 40;
	private Context mContext;
	private final String[] imagePaths;

	public InfiniteGalleryCachedAdapter(Context context, String[] imagePaths) {
		this.mContext = context;
		this.imagePaths = imagePaths;
	}

	@Override
	public int getCount() {
		// imagePaths must not be empty, because every position below is taken modulo its length.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return position % imagePaths.length;
	}

	@Override
	public long getItemId(int position) {
		return position % imagePaths.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView i = new ImageView(mContext);
		i.setLayoutParams(new Gallery.LayoutParams(mContext.getResources().getDisplayMetrics().widthPixels / 3,
				AndroidUtils.convertToPix(mContext, G_ITEM_HEIGHT)));
		i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Example: with 3 paths, position 7 gives 7 % 3 = 1 and shows imagePaths[1].
		i.setImageBitmap(BitmapFactory.decodeFile(imagePaths[position % imagePaths.length]));
		return i;
	}
}
