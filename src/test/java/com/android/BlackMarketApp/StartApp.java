/*
 * Runs as a JUnit test so that it gets the Robolectric environment. It starts DownloadQueue before
 * launching the home activity and gives background loads 1.5 s. It then idles the main looper
 * once, so their results reach the list, before printing the rows and any dialog that is showing
 * and drawing the decor view into a PNG.
 */
package com.android.BlackMarketApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): starts the market server and opens the app as the launcher does,
 * prints what the home screen lists and saves a screenshot of it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends MarketTestCase {

	@Test
	public void start() throws Exception {
		startDownloadQueue();
		BlackMarketApp home = BlackMarketAppTest.launch();
		// A fixed wait rather than waitFor, so the output shows whatever has loaded by then, even
		// if that is not everything.
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("Home lists (name|developer|price or state):");
		for (String row : BlackMarketAppTest.rows((ListView) home.findViewById(R.id.list_view)))
			System.out.println("  " + row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());

		screenshot(home, "target/home.png");
		System.out.println("Screenshot: target/home.png");
	}

	/** Lays the screen out and saves it as a PNG. */
	static void screenshot(android.app.Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Re-measures at the decor view's current size so that every child has bounds before
		// drawing; a size of zero would make createBitmap throw.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, or opening the stream throws
		// FileNotFoundException.
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
