package com.zalviro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Base of the app's screens: the drawer, billing and dialogs of BaseRecieptsYandexActivity, plus
 * the advert banner and the folder of recipe photos.
 */
public abstract class BaseRecieptsActivity extends BaseRecieptsYandexActivity {

	/**
	 * The advert image inside AdvertContainer; set by a screen before it starts AdvertAsync.
	 */
	protected ImageView adImageView;

	/**
	 * Folder of recipe photos on shared storage, where the camera app can write too. Ends with "/".
	 */
	protected String getImagePath() {
		File folder = new File(Environment.getExternalStorageDirectory(), "data/com.zalviro/images");
		folder.mkdirs();
		return folder.getPath() + "/";
	}

	/**
	 * The int in a form's number field; a blank field counts as 0, and text that is no int gets
	 * Integer.MAX_VALUE, over every limit, so that the field warns.
	 */
	protected static Integer toNumber(String text) {
		if (text.equals("")) {
			return 0;
		}
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Shows the banner in adImageView. The ad network is not part of the app: the banner is a
	 * local placeholder. Showing and tapping it are tracked, and a tap offers to turn ads off.
	 */
	protected class AdvertAsync extends AsyncTask<String, String, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			return BitmapFactory.decodeResource(getResources(), R.drawable.adv_banner);
		}

		@Override
		protected void onPostExecute(Bitmap banner) {
			adImageView.setImageBitmap(banner);
			Utility.trackAction(getBaseContext(), Utility.CATEGORY_ADVERT, Utility.ADVERT_EVENT_SHOW, Utility.ADVERT_ADMITAD);
			adImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utility.trackAction(getBaseContext(), Utility.CATEGORY_ADVERT, Utility.ADVERT_EVENT_CLICK, Utility.ADVERT_ADMITAD);
					turnAdvOff();
				}
			});
		}
	}
}
