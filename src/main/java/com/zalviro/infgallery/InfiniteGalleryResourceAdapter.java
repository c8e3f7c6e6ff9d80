/*
 * Builds the Gallery rows for a fixed set of drawable resources, each shown above a text caption.
 * It reports Integer.MAX_VALUE items and maps every position onto the arrays with position %
 * imageIds.length, so the images repeat without end.
 */
package com.zalviro.infgallery;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalviro.R;
import com.zalviro.infgallery.util.AndroidUtils;

public class InfiniteGalleryResourceAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Must not be empty, or every modulo below throws ArithmeticException. imageTexts must be at
	 * least as long, because it shares the same index.
	 */
	private final int[] imageIds;
	private final String[] imageTexts;
	private static final int G_ITEM_WIDTH = 100;
	private static final int G_ITEM_HEIGHT = 40;
	/**
	 * Computed lazily by setImageDimensions; only imageHeight is read when the view is laid out.
	 */
	private int imageWidth;
	private int imageHeight;
	
	public InfiniteGalleryResourceAdapter(Context context, int[] imageIds, String[] imageTexts){
        this.mContext = context;
        this.imageIds = imageIds;
        this.imageTexts = imageTexts;
    }
	
	@Override public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override public Object getItem(int position) {
        // Returns the wrapped index, not the drawable; for example, position 15 with 7 images
        // gives 2.
        return position % imageIds.length;
    }

    @Override public long getItemId(int position) {
        return position % imageIds.length;
    }


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {     
		// Creates a new row on every call and never reuses convertView.
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// Add image
		ImageView i = getImageView();
		// Set the content of the image based on the current position
		i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		final int itemPos = position % imageIds.length;
		// If decoding runs out of memory, the error is logged and the ImageView is still added,
		// only with no image.
		try {
			i.setImageResource(imageIds[itemPos]);
			((BitmapDrawable) i.getDrawable()).setAntiAlias(true);
		} catch (OutOfMemoryError e) {
			Log.e("InfiniteGalleryResourceAdapter", "Out of memory creating imageview. Using empty view.", e);
		}
		ll.addView(i);

		// Add tv text under image
		LayoutInflater inflater = (LayoutInflater) ll.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The caption tag holds the same string as its text.
		TextView tv = (TextView) inflater.inflate(R.layout.menu_text, null); 
		tv.setTag(imageTexts[itemPos]);
		tv.setText(imageTexts[itemPos]);
		ll.addView(tv);

		return ll;
	}

	/**
	 * Sizes each image to a third of the display width, so about three items fit across the
	 * screen; for example, 720 pixels gives items 240 wide, each G_ITEM_HEIGHT high after
	 * conversion.
	 */
	private ImageView getImageView() {
		setImageDimensions();
		// Get the width of the device							
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		// Create the image view
		ImageView i = new ImageView(mContext);
		i.setLayoutParams(new Gallery.LayoutParams(width / 3, 
				imageHeight));
		i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return i;
	}
	
	private void setImageDimensions() {
		// A zero value counts as not yet computed, so the conversion runs once per adapter unless
		// it returns 0.
		if (imageWidth == 0 || imageHeight == 0) {
			imageWidth = AndroidUtils.convertToPix(mContext, G_ITEM_WIDTH);
			imageHeight = AndroidUtils.convertToPix(mContext, G_ITEM_HEIGHT);
		}
	}
	
}
