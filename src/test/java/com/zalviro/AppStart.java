package com.zalviro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as the launcher does on a fresh install, prints what the
 * home screen shows and saves a screenshot to target/start-screen.png. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Device.freshInstall();
		Activity home = Device.launch();
		System.out.println("Started " + home.getClass().getName() + "; the screen shows:");
		for (String text : Device.texts(home.findViewById(R.id.content_frame_main))) {
			System.out.println("  " + text.replace("\n", " | "));
		}

		// the picture is taken once the list's fade-in has ended
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
