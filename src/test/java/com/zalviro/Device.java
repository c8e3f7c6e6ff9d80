package com.zalviro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.api.VKApiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The emulated phone of the tests and the start: a fresh install with free storage, background
 * tasks run to their end before the main thread goes on, and the VK server emptied.
 */
public class Device {

	/** 1 GB free on the data partition and on the mounted shared storage. */
	static final int FREE_BLOCKS = 262144;

	public static void freshInstall() {
		deleteAll(new File(Environment.getDataDirectory(), "data/com.zalviro"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setFreeBlocks(FREE_BLOCKS, FREE_BLOCKS);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		VKApiServer.reset();
	}

	public static void setFreeBlocks(int data, int external) {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), FREE_BLOCKS, data, data);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), FREE_BLOCKS, external, external);
	}

	/** The home screen of a fresh install; the help tips it opens on the first load stay unopened. */
	public static Activity home() throws ClassNotFoundException {
		freshInstall();
		Activity home = launch();
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return home;
	}

	/** Starts the launcher activity as the launcher does and lets its loading finish. */
	public static Activity launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller.get();
	}

	/** Starts the activity the app started last, as the system would. */
	public static Activity follow() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** From the home catalog: a group, its subcategory, then the recipe at that row. */
	public static Activity openRecipe(int group, int child, int row) throws ClassNotFoundException {
		ExpandableListView catalog = (ExpandableListView) launch().findViewById(R.id.recieptsContainer);
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		tapRow(catalog, group);
		tapRow(catalog, group + 1 + child);
		Activity list = follow();
		tapRow((ListView) list.findViewById(R.id.recieptsContainer), row);
		return follow();
	}

	/** A tap on the row at this position of a list. */
	public static void tapRow(AbsListView list, int position) {
		layout(list);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		idle();
		layout(list);
	}

	/** Lays a list out tall enough to hold all its rows. */
	public static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 8000);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews under root, in screen order. */
	public static List<String> texts(View root) {
		List<String> res = new ArrayList<String>();
		if (root.getVisibility() != View.VISIBLE) {
			return res;
		}
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			res.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				res.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return res;
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
}
