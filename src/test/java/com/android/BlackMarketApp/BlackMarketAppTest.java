/*
 * Robolectric tests of the home screen. launch starts the launcher activity and waits until its
 * list holds more than two items, and rows reads each app row as name, developer and price or
 * state. The tests check the title bar, the nav row's measured size, the row states for installed
 * packages, the icons loaded through ImageLoader, the changelog dialog shown once, and the
 * download of a newer build of this app.
 */
package com.android.BlackMarketApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics mode decodes real pixels, which the icon check compares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlackMarketAppTest extends MarketTestCase {

	static BlackMarketApp launch() throws Exception {
		BlackMarketApp home = Robolectric.buildActivity(BlackMarketApp.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final ListView list = (ListView) home.findViewById(R.id.list_view);
		// More than two items, because the adapter's count includes header and footer views.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return home;
	}

	/** Each row as "name|developer|price or state". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Header and footer views are skipped, so index 0 is the first app row.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|" + ((TextView) row.findViewById(R.id.author)).getText()
					+ "|" + ((TextView) row.findViewById(R.id.price_or_state)).getText());
		}
		return rows;
	}

	@Test
	public void launcherOpensHomeWithTitleNavAndList() throws Exception {
		BlackMarketApp home = launch();
		assertEquals("appstore.example", ((TextView) home.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.nav_area).getVisibility());
		assertEquals("Apps", ((TextView) home.findViewById(R.id.nav_button1)).getText().toString());
		assertEquals("Games", ((TextView) home.findViewById(R.id.nav_button2)).getText().toString());
		assertNotNull(home.findViewById(R.id.search_button));

		// the nav row wraps its buttons and its padding
		View nav = home.findViewById(R.id.nav_area);
		// 6 pixels of padding above and below add 12 to the height of the buttons.
		nav.setPadding(0, 6, 0, 6);
		// Exactly 480 wide and at most 400 high, so a row that wraps its content measures to the
		// buttons' height plus padding.
		nav.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		assertEquals(home.findViewById(R.id.nav_button1).getMeasuredHeight() + 12, nav.getMeasuredHeight());
	}

	@Test
	public void homeListsLatestRowsWithStatesAndIcons() throws Exception {
		// Chatter is installed at the version code the server lists, so its row reads Installed;
		// Block Drop's row reads Update.
		install("com.example.chatter", 12);
		install("com.example.blockdrop", 5);
		BlackMarketApp home = launch();
		ListView list = (ListView) home.findViewById(R.id.list_view);
		List<String> rows = rows(list);
		assertEquals(10, rows.size());
		assertEquals("Beta Clock|Tick Tock|$0.49", rows.get(0));
		assertEquals("Odd Widget|Someone|FREE", rows.get(1));
		assertEquals("Chatter|Parley Inc|Installed", rows.get(2));
		assertEquals("Block Drop|Pixel Forge|Update", rows.get(4));

		// the row's icon is the one the server serves for Chatter
		final int colour = BitmapFactory.decodeFile("stubs/market/apk/com.example.chatter/icon.png").getPixel(24, 24);
		// Adapter positions include the header views that rows() skips, so position 3 is a
		// different offset from rows.get(3).
		final ImageView icon = (ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.thumbnail);
		// The placeholder is not a BitmapDrawable, so this waits until the downloaded icon is on
		// the view.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24) == colour);
	}

	@Test
	public void changelogShowsOncePerInstalledVersion() throws Exception {
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The first launch shows the changelog dialog.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Update all in My downloads"));
		dialog.dismiss();
		// reset clears the latest dialog, so the second launch's check sees only dialogs made
		// after it.
		ShadowAlertDialog.reset();
		launch();
		// A second launch at the same installed version shows no changelog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void olderInstalledMarketDownloadsTheNewOne() throws Exception {
		// The download queue runs before launch so that the update found at startup can be queued.
		startDownloadQueue();
		// This application's own package is marked installed at version 1, which the home screen
		// treats as older than the server's build.
		install(RuntimeEnvironment.getApplication().getPackageName(), 1);
		launch();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer must match the stub APK byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/market/apk/com.android.BlackMarketApp/app.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// No changelog dialog is expected on this launch.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
