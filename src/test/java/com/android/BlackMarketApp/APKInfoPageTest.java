/*
 * Robolectric tests of the app details page. open and start build the page from the same extras a
 * list row passes, and wait for its About list. about turns each kind of row into one string, and
 * click finds a row by its text prefix and clicks it. The tests then read the intents, toasts,
 * dialogs and server counters that follow from those clicks. Server access, install and waitFor
 * come from MarketTestCase.
 */
package com.android.BlackMarketApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class APKInfoPageTest extends MarketTestCase {

	/** Quick Notes, as its list row hands it on. */
	static APKInfoPage open(String price) throws Exception {
		// Uses app id 1 with version code 3; only the price shown on the page changes between
		// callers.
		return open(1, "com.example.quicknotes", "Quick Notes", "FREE", price, 3, "Nimbus Labs");
	}

	/** An app's page, as its list row hands it on. */
	static APKInfoPage open(int id, String packagename, String programname, String realprice, String price, int versioncode, String developer) throws Exception {
		// The About list gets its adapter only once the server's details have arrived, so this
		// wait marks the page as loaded.
		APKInfoPage page = start(id, packagename, programname, realprice, price, versioncode, developer);
		waitFor(() -> aboutList(page).getAdapter() != null);
		return page;
	}

	static APKInfoPage start(int id, String packagename, String programname, String realprice, String price, int versioncode, String developer) {
		// The average rating is always 4.3, and the icon url is built from the market.server
		// system property, so icons come from the test server.
		Intent intent = new Intent().putExtra("id", id).putExtra("packagename", packagename)
				.putExtra("programname", programname).putExtra("realprice", realprice).putExtra("price", price)
				.putExtra("versioncode", versioncode).putExtra("developer", developer).putExtra("averagerating", 4.3f)
				.putExtra("iconurl", System.getProperty("market.server") + "?function=getimage&location=apk/" + packagename + "/icon.png");
		return Robolectric.buildActivity(APKInfoPage.class, intent).setup().get();
	}

	static ListView aboutList(APKInfoPage page) {
		// The first tab's content view holds the About section's list.
		return (ListView) page.getTabHost().getTabContentView().getChildAt(0).findViewById(R.id.info_section_list);
	}

	/** The About tab's rows: the text of each, "|" between the lines of a two-line row. */
	static List<String> about(APKInfoPage page) {
		ListView list = aboutList(page);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Rows are told apart by their view type: two-line rows, plain text rows, the
			// my-rating row with its label and stars, and otherwise the summary row. The summary
			// row's last field is the screenshot area's visibility as an int, where 0 is
			// View.VISIBLE.
			if (row instanceof TwoLineListItem)
				rows.add(((TwoLineListItem) row).getText1().getText() + "|" + ((TwoLineListItem) row).getText2().getText());
			else if (row instanceof TextView)
				rows.add(((TextView) row).getText().toString());
			else if (row.findViewById(R.id.info_my_rating_bar) != null)
				rows.add(((TextView) row.findViewById(R.id.info_my_rating_label)).getText() + " "
						+ ((RatingBar) row.findViewById(R.id.info_my_rating_bar)).getRating());
			else
				rows.add(((TextView) row.findViewById(R.id.info_description)).getText() + "|"
						+ ((TextView) row.findViewById(R.id.info_version_size)).getText() + "|"
						+ ((TextView) row.findViewById(R.id.info_downloads_label)).getText() + "|"
						+ ((TextView) row.findViewById(R.id.info_ratings_count_label)).getText() + "|"
						+ row.findViewById(R.id.info_screenshot_th_layout_portraits).getVisibility());
		}
		return rows;
	}

	static void click(APKInfoPage page, String text) {
		ListView list = aboutList(page);
		List<String> rows = about(page);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(text)) {
				// A freshly made view is passed, and the position is used as both position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		// The message lists every row, so a failed lookup shows what the page held.
		throw new AssertionError(text + " not in " + rows);
	}

	@Test
	public void aboutTabShowsTheServersFieldsAndLinks() throws Exception {
		// Installs a package under that name at version 1 before the page opens.
		install("com.android.vending", 1);
		APKInfoPage page = open("FREE");
		assertEquals("Quick Notes", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("Nimbus Labs", ((TextView) page.findViewById(R.id.author)).getText().toString());
		assertEquals("FREE", ((TextView) page.findViewById(R.id.price)).getText().toString());
		List<String> rows = about(page);
		// The replaceAll turns any one-decimal KB size into 2.4 KB, so the check does not depend
		// on the stub APK's real size.
		assertEquals("[Description, Jot down notes fast.\nSyncs nothing, keeps everything.|Version 1.2 (2.4 KB)|15200 downloads|6 ratings|0,"
				+ " Developer, View more applications, Visit web site|www.nimbus-labs.example, Market, Open the market page,"
				+ " Report broken|Tell us that this application does not work]", rows.toString().replaceAll("\\d\\.\\d KB", "2.4 KB"));

		click(page, "View more applications");
		// getNextStartedActivity removes the intent it returns, so each click's intent is read in
		// the order the clicks happened.
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		// The developer search uses a pub: query with the developer name in quotes.
		assertEquals("pub:\"Nimbus Labs\"", search.getStringExtra(SearchManager.QUERY));
		click(page, "Visit web site");
		assertEquals("http://www.nimbus-labs.example", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		click(page, "Open the market page");
		assertEquals("market://details?id=com.example.quicknotes", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void detailsTheServerCannotGiveShowTheNetworkErrorOverTheSpinner() throws Exception {
		// an app the server no longer has: its answer is an error text, not the app's fields
		APKInfoPage page = start(99, "com.example.gone", "Gone", "FREE", "FREE", 1, "Nobody");
		// App id 99 makes the details request fail, so the test waits for the network error toast.
		waitFor(() -> "A network error occurred. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// After the error the loading indicator stays visible, since no details replace it.
		assertEquals(View.VISIBLE, page.getTabHost().getTabContentView().getChildAt(0).findViewById(R.id.fullscreen_loading_indicator).getVisibility());
	}

	@Test
	public void reportBrokenReachesTheServer() throws Exception {
		APKInfoPage page = open("FREE");
		// The count is read before the click, so the check does not depend on reports made by
		// earlier tests.
		int before = server.brokenReports(1);
		click(page, "Report broken");
		waitFor(() -> server.brokenReports(1) == before + 1);
		assertEquals("Thank you: the report was sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentsTabListsEachCommentWithItsRatingAndBadge() throws Exception {
		APKInfoPage page = open("FREE");
		page.getTabHost().setCurrentTab(1);
		final ListView list = (ListView) page.getTabHost().getCurrentView().findViewById(R.id.list_view);
		// Switching to tab 1 loads the comments, and the test waits until all five have arrived.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("max", ((TextView) first.findViewById(R.id.author)).getText().toString());
		assertEquals("Checked by the admins.", ((TextView) first.findViewById(R.id.comment_body)).getText().toString());
		assertEquals(5f, ((RatingBar) first.findViewById(R.id.rating)).getRating(), 0);
		// One badge per comment, in row order: admin, vip, uploader, donator, then default.
		int[] badges = { R.drawable.applanet_user_admin, R.drawable.applanet_user_vip, R.drawable.applanet_user_uploader,
				R.drawable.applanet_user_donator, R.drawable.applanet_user_default };
		for (int i = 0; i < 5; i++) {
			ImageView badge = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.comment_rating_image);
			// getCreatedFromResId gives the resource the drawable was loaded from, so the badge is
			// checked without comparing pixels.
			assertEquals(badges[i], shadowOf(badge.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void ratingAndCommentAreSentAndShownAgain() throws Exception {
		install("com.example.quicknotes", 3);
		// A device account is added before the page opens.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("zoe@example.com", "com.google"));
		APKInfoPage page = open("Installed");
		// With nothing rated yet, the row reads "Rate it" with 0.0 stars.
		waitFor(() -> about(page).contains("Rate it 0.0"));

		click(page, "Rate it");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.rating_setter)).setRating(4);
		TextView description = (TextView) dialog.findViewById(R.id.rating_description);
		assertEquals("Above average", description.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> about(page).contains("My rating 4.0"));

		// stars changed, then cancelled, are not kept: the comment goes up with the 4
		click(page, "My rating");
		((RatingBar) dialog.findViewById(R.id.rating_setter)).setRating(1);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After the cancel, the description goes back to the text for the rating that was kept,
		// which is 4.
		waitFor(() -> description.getText().toString().equals("Above average"));

		click(page, "Post a comment");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.comment_box)).setText("Handy.");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> about(page).contains("My comment|Handy."));

		// a new visit reads both back from the server
		waitFor(() -> about(open("Installed")).contains("My comment|Handy."));
		assertTrue(about(open("Installed")).contains("My rating 4.0"));
	}
}
