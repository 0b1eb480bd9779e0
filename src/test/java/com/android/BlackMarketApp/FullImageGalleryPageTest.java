/*
 * Opens the info page of a free app, clicks its second screenshot thumbnail and checks that the
 * gallery is asked to start at index 1. It then drives a gallery activity started at index 0
 * through its arrow buttons, the control bar's timed fade, a swipe and its close button. Each
 * image is compared by one pixel at (5, 5) of the shown bitmap against the same pixel of the
 * screenshot file on disk, so the screenshot files must differ at that pixel. Native graphics mode
 * is needed so that decoded bitmaps hold real pixels.
 */
package com.android.BlackMarketApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullImageGalleryPageTest extends MarketTestCase {

	static int shown(FullImageGalleryPage gallery) {
		// The cast fails, and so does the test, if the gallery shows anything other than a plain
		// BitmapDrawable.
		ImageView image = (ImageView) gallery.findViewById(R.id.full_image_gallery_current_image);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
	}

	static int colour(int screenshot) {
		// Screenshot numbers here are 1-based, as in the screenshotN.png file names, while the
		// gallery's extra is 0-based: thumbnail 2 sends 1, and extra 0 shows screenshot 1.
		return BitmapFactory.decodeFile("stubs/market/apk/com.example.quicknotes/screenshot" + screenshot + ".png").getPixel(5, 5);
	}

	@Test
	public void aScreenshotOpensTheGalleryWhichStepsFlingsClosesAndFades() throws Exception {
		APKInfoPage page = APKInfoPageTest.open("FREE");
		ListView list = APKInfoPageTest.aboutList(page);
		View description = list.getAdapter().getView(APKInfoPageTest.about(page).indexOf("Description") + 1, null, list);
		final ImageView thumbnail = (ImageView) description.findViewById(R.id.info_screenshot_th_2_p);
		// The thumbnail loads off the main thread and is wrapped in an InsetDrawable once it is
		// set, so checking the pixel also rules out any earlier image.
		waitFor(() -> thumbnail.getDrawable() instanceof InsetDrawable
				&& ((BitmapDrawable) ((InsetDrawable) thumbnail.getDrawable()).getDrawable()).getBitmap().getPixel(5, 5) == colour(2));
		thumbnail.performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("screenshot", -1));

		// The extra is overwritten to 0 so that the gallery opens on the first screenshot, where
		// only the next arrow shows.
		FullImageGalleryPage gallery = Robolectric.buildActivity(FullImageGalleryPage.class, intent.putExtra("screenshot", 0)).setup().get();
		View next = gallery.findViewById(R.id.full_image_gallery_next_image);
		View prev = gallery.findViewById(R.id.full_image_gallery_prev_image);
		View bar = gallery.findViewById(R.id.full_image_gallery_buttons_bar);
		assertEquals(colour(1), shown(gallery));
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(View.INVISIBLE, prev.getVisibility());

		next.performClick();
		assertEquals(colour(2), shown(gallery));
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());
		prev.performClick();
		assertEquals(colour(1), shown(gallery));

		// the controls fade 1.5 s after they were last shown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(View.VISIBLE, bar.getVisibility());
		// 1400 ms and then 200 ms more straddle the fade: the bar is still visible at 1.4 s and
		// gone by 1.6 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());

		// a right-to-left fling shows the second screenshot
		View image = gallery.findViewById(R.id.full_image_gallery_current_image);
		// The touch goes down at x 300 and up at x 50 within 40 ms, a 250-pixel move to the left
		// that is fast enough to count as a fling, from screenshot 1 to screenshot 2.
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 200, 0));
		assertEquals(colour(2), shown(gallery));

		gallery.findViewById(R.id.full_image_gallery_close_button).performClick();
		// The close button finishes the activity rather than starting another one.
		assertTrue(gallery.isFinishing());
	}
}
