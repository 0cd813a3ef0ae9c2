/*
 * Starts the launcher's SplashActivity under Robolectric with native graphics, waits for it to
 * hand over to its next activity, then prints that screen's class name and texts and draws its
 * decor view into a PNG file.
 */
package com.melnoro.taojie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start (README): the launcher's SplashActivity, on into its first screen; prints its texts and writes start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash starts its next activity only after a delay, so this wait has to come before
		// Screens.next.
		Screens.waitFor(2000);
		Activity screen = Screens.next(splash);
		Screens.settle(3000);
		View decor = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getClass().getSimpleName() + "\n" + Screens.texts(decor));
		// The decor view needs its laid-out size here: a width or height of zero makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// -Dstart.png overrides the path; the default is relative to the working directory, and
		// FileOutputStream fails if that folder does not exist.
		String png = System.getProperty("start.png", "target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	}
}
