/*
 * Drives the search activity with search intents against the local market server. It covers result
 * rows and the count header, pages that load as the list is laid out, a page request that fails
 * while the server is down, a second search that arrives mid-load, the empty state, a publisher
 * query and the saving of queries to recent suggestions. Rows come back as name|developer|price
 * strings.
 */
package com.android.BlackMarketApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MarketSearchTest extends MarketTestCase {

	static Intent search(String query) {
		// The query travels in SearchManager.QUERY, as the search dialog would send it.
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	/** Waits for the given number of rows, laying the list out as a screen would. */
	static List<String> results(MarketSearch page, int expected) throws Exception {
		final ListView list = (ListView) page.findViewById(R.id.list_view);
		waitFor(() -> {
			// Each pass lays the list out again so that its scroll listener sees the end of the
			// list and asks for the next page until all rows are in.
			layOut(list);
			// Two rows of the list are not results, one of them the header at position 0, so the
			// count less two must equal the expected number.
			return page.findViewById(R.id.fullscreen_loading_indicator).getVisibility() == View.GONE
					&& list.getCount() - 2 == expected;
		});
		return BlackMarketAppTest.rows(list);
	}

	static String header(MarketSearch page) {
		// Position 0 is the header row, a TextView that holds the count and the query.
		return ((TextView) ((ListView) page.findViewById(R.id.list_view)).getAdapter().getView(0, null, null)).getText().toString();
	}

	@Test
	public void resultsShowTheCountAndPageUpToTheTotal() throws Exception {
		MarketSearch page = Robolectric.buildActivity(MarketSearch.class, search("box")).setup().get();
		// Two matches fit in one page of four, so this list needs no second request.
		assertEquals("[File Box|Crate Software|$2.49, Tune Box|Sonic Fold|$3.99]", results(page, 2).toString());
		assertEquals("2 results for \"box\"", header(page));

		page = Robolectric.buildActivity(MarketSearch.class, search("o")).setup().get();
		// ten matches, four a page: the rest come as the list's end shows
		assertEquals(10, results(page, 10).size());
		assertEquals("10 results for \"o\"", header(page));
	}

	@Test
	public void aPageThatFailsKeepsTheTotalAndANewSearchDropsTheOldPage() throws Exception {
		ActivityController<MarketSearch> controller = Robolectric.buildActivity(MarketSearch.class, search("o")).setup();
		MarketSearch page = controller.get();
		waitFor(() -> page.findViewById(R.id.fullscreen_loading_indicator).getVisibility() == View.GONE);
		// With the server stopped, the layout below sets off a next-page request that fails; after
		// the restart on the same port, the layouts in results retry and the total of 10 from the
		// first page still holds.
		server.stop();
		layOut(page.findViewById(R.id.list_view));
		// The sleep gives the failing request time to run on its background thread before the
		// server comes back.
		Thread.sleep(500);
		server.start(port);
		assertEquals(10, results(page, 10).size());

		// the next search comes while a page of this one is on its way
		controller.newIntent(search("o"));
		waitFor(() -> page.findViewById(R.id.fullscreen_loading_indicator).getVisibility() == View.GONE);
		// This layout sets off a page request for the repeated search, and the search for box
		// follows at once.
		layOut(page.findViewById(R.id.list_view));
		controller.newIntent(search("box"));
		assertEquals("[File Box|Crate Software|$2.49, Tune Box|Sonic Fold|$3.99]", results(page, 2).toString());
		Thread.sleep(500);
		// Half a second later the list must still hold two rows, so the late page of the earlier
		// search was dropped rather than appended.
		assertEquals(2, results(page, 2).size());
	}

	@Test
	public void noMatchShowsTheQueryAndANewSearchReplacesTheRows() throws Exception {
		ActivityController<MarketSearch> controller = Robolectric.buildActivity(MarketSearch.class, search("zzz")).setup();
		MarketSearch page = controller.get();
		waitFor(() -> page.findViewById(R.id.list_empty).getVisibility() == View.VISIBLE);
		assertEquals("No matches found for zzz", ((TextView) page.findViewById(R.id.no_results_title)).getText().toString());

		// A pub: query matches the developer name given in quotes, and its results hide the empty
		// view again.
		controller.newIntent(search("pub:\"Pixel Forge\""));
		assertEquals("[Block Drop|Pixel Forge|FREE, Star Skipper|Pixel Forge|$1.49]", results(page, 2).toString());
		assertEquals(View.GONE, page.findViewById(R.id.list_empty).getVisibility());
	}

	@Test
	public void eachQueryIsSavedToTheRecentSuggestions() throws Exception {
		Robolectric.buildActivity(MarketSearch.class, search("chatter")).setup();
		Uri suggestions = Uri.parse("content://" + MarketSearchHistory.AUTHORITY + "/search_suggest_query");
		waitFor(() -> {
			// The prefix chat goes in as the selection argument, and the saved query must come
			// back in the first row.
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(suggestions, null, null, new String[] { "chat" }, null);
			boolean found = c.moveToFirst() && c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)).equals("chatter");
			c.close();
			return found;
		});
	}
}
