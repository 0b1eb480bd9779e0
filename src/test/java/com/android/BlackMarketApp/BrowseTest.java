/*
 * Robolectric tests of category browsing. subcategory builds the listing activity without starting
 * it, so a test can post work before the lifecycle runs. currentTab lays the current tab's list
 * out on each poll until it holds the expected number of names, then reads the titles. The tests
 * cover the subcategory list and opening one subcategory, paged tabs, a tab switched away and back
 * before its first page arrives, and a listing that has only two tabs.
 */
package com.android.BlackMarketApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends MarketTestCase {

	static ActivityController<CategoryListAPKPage> subcategory(int id, String subcategory) {
		// The id picks the listing and the subcategory text names it; maincategory is always apps
		// here.
		Intent intent = new Intent().putExtra("id", id).putExtra("maincategory", "apps").putExtra("subcategory", subcategory);
		return Robolectric.buildActivity(CategoryListAPKPage.class, intent);
	}

	static CategoryListAPKPage openSubcategory(int id, String subcategory) {
		return subcategory(id, subcategory).setup().get();
	}

	/** The names in the current tab once its first page has loaded; lays the list out as a screen would. */
	static List<String> currentTab(CategoryListAPKPage page, int expected) throws Exception {
		// Reads the tab that is current at the time of the call, so the tests switch tabs before
		// calling.
		final ListView list = (ListView) page.getTabHost().getCurrentView().findViewById(R.id.info_section_list);
		waitFor(() -> {
			// Laying the list out on each poll lets its end come into view, which loads the next
			// page.
			layOut(list);
			// The adapter's last item is not an app row, so it is left out of the count here and
			// of the names below.
			return list.getAdapter() != null && list.getAdapter().getCount() - 1 == expected;
		});
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount() - 1; i++)
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
		return names;
	}

	@Test
	public void appsListsSubcategoriesWithTopDownloadsAndOpensOne() throws Exception {
		// Id 6 is the apps main category, whose subcategories have four rows.
		Intent intent = new Intent().putExtra("id", 6).putExtra("maincategory", "apps");
		CategoryListPage page = Robolectric.buildActivity(CategoryListPage.class, intent).setup().get();
		final ListView list = (ListView) page.findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Productivity", ((TextView) first.findViewById(R.id.category_label)).getText().toString());
		// Each subcategory row shows its top apps joined by commas.
		assertEquals("Quick Notes, Pocket Tasks, Calc Pro", ((TextView) first.findViewById(R.id.featured_apps)).getText().toString());

		list.performItemClick(first, 0, 0);
		Intent opened = shadowOf(page).getNextStartedActivity();
		assertEquals(CategoryListAPKPage.class.getName(), opened.getComponent().getClassName());
		// Opening the Productivity row passes its id 7 and its name on to CategoryListAPKPage.
		assertEquals(7, opened.getIntExtra("id", -1));
		assertEquals("Productivity", opened.getStringExtra("subcategory"));
	}

	@Test
	public void tabsListPaidFreeAndNewestPagingUpToTheTotal() throws Exception {
		CategoryListAPKPage page = openSubcategory(7, "Productivity");
		// Running the main looper until idle finishes setting up the tabs before they are counted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3, page.getTabWidget().getTabCount());
		assertEquals("[Pocket Tasks, Calc Pro]", currentTab(page, 2).toString());
		page.getTabHost().setCurrentTab(1);
		// The tabs list different subsets and orders of the same apps.
		assertEquals("[Quick Notes, Timesheet, Mind Map]", currentTab(page, 3).toString());
		page.getTabHost().setCurrentTab(2);
		// five apps, four a page: the second page comes when the list's end shows
		assertEquals("[Timesheet, Pocket Tasks, Quick Notes, Calc Pro, Mind Map]", currentTab(page, 5).toString());
	}

	@Test
	public void aTabLeftAndReopenedBeforeItsFirstPageListsEachRowOnce() throws Exception {
		ActivityController<CategoryListAPKPage> controller = subcategory(7, "Productivity").create();
		CategoryListAPKPage page = controller.get();
		// left and reopened as soon as the tabs show, before the first page is in
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
			page.getTabHost().setCurrentTab(1);
			page.getTabHost().setCurrentTab(0);
		});
		controller.start().resume().visible();
		// Three list requests are sent, one for each time a tab is shown.
		waitFor(() -> server.requests("listtheapps") == 3);
		// The pause lets late answers arrive, so an answer added twice to the tab would show up as
		// a duplicate row.
		Thread.sleep(500);
		assertEquals("[Pocket Tasks, Calc Pro]", currentTab(page, 2).toString());
	}

	@Test
	public void unknownListingHasNoTopPaidTab() throws Exception {
		CategoryListAPKPage page = openSubcategory(0, "Applications not yet sorted");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Listing id 0 has only two tabs, and the current one is tagged tab2.
		assertEquals(2, page.getTabWidget().getTabCount());
		assertEquals("tab2", page.getTabHost().getCurrentTabTag());
		assertEquals("[Odd Widget]", currentTab(page, 1).toString());
	}
}
