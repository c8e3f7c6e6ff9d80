/*
 * One Robolectric test of InfiniteGallery placed in a bare Activity. In resource mode it checks
 * the starting position and that positions repeat the seven menu images with their titles; then a
 * drawable is written to the external cache through FileCacheManager, and in cached mode the
 * gallery must show bitmaps decoded from that file. item() reads the caption and drawable resource
 * of a resource item.
 */
package com.zalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalviro.infgallery.InfiniteGallery;
import com.zalviro.infgallery.util.FileCacheManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The endless image gallery, a control nothing in the app places yet. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Before
	public void setUp() {
		Device.freshInstall();
	}

	@Test
	public void theGalleryCyclesTheMenuImagesWithTheirTitlesAndTheCachedImage() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		InfiniteGallery gallery = new InfiniteGallery(host);
		host.setContentView(gallery);

		gallery.setResourceImages();
		Device.layout(gallery);
		int[] images = { R.drawable.menu_add, R.drawable.menu_search, R.drawable.menu_star, R.drawable.menu_help,
				R.drawable.menu_home, R.drawable.menu_allfriends, R.drawable.menu_fav };
		String[] titles = host.getResources().getStringArray(R.array.menuTitles);
		// The selection starts in the middle of the int range, leaving room to scroll either way.
		assertEquals(Integer.MAX_VALUE / 2, gallery.getSelectedItemPosition());
		assertEquals(titles[0] + " " + images[0], item(gallery.getSelectedView()));
		for (int p = 0; p < 7; p++) {
			assertEquals(titles[p] + " " + images[p], item(gallery.getAdapter().getView(p, null, gallery)));
			// Positions p and p + 7 give the same item, so the adapter repeats the seven images.
			assertEquals(titles[p] + " " + images[p], item(gallery.getAdapter().getView(p + 7, null, gallery)));
		}

		// saveImage returns the path of a non-empty file directly in the external cache directory.
		String path = new FileCacheManager(host).saveImage(R.drawable.menu_add);
		assertEquals(host.getExternalCacheDir(), new File(path).getParentFile());
		assertTrue(new File(path).length() > 0);
		gallery.setCachedImages(new String[] { path });
		Device.layout(gallery);
		// With one cached image, the selected view and position 7 both show it, decoded at 48×48
		// from that path.
		for (View view : new View[] { gallery.getSelectedView(), gallery.getAdapter().getView(7, null, gallery) }) {
			Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			assertEquals("48x48 " + path, bitmap.getWidth() + "x" + bitmap.getHeight() + " " + shadowOf(bitmap).getCreatedFromPath());
		}
	}

	/** The caption and the drawable resource of a resource gallery item. */
	private static String item(View view) {
		// An item is a LinearLayout with the image at child 0 and the caption at child 1.
		LinearLayout item = (LinearLayout) view;
		return ((TextView) item.getChildAt(1)).getText() + " "
				+ shadowOf(((ImageView) item.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}
}
