package com.android.BlackMarketApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlackMarketAppTest extends MarketTestCase {

	@Test
	public void launcherOpensHomeWithTitleNavAndList() throws Exception {
		final BlackMarketApp home = Robolectric.buildActivity(BlackMarketApp.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final ListView list = (ListView) home.findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

		assertEquals("appstore.example", ((TextView) home.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.nav_area).getVisibility());
		assertEquals("Apps", ((TextView) home.findViewById(R.id.nav_button1)).getText().toString());
		assertEquals("Games", ((TextView) home.findViewById(R.id.nav_button2)).getText().toString());
		assertNotNull(home.findViewById(R.id.search_button));
	}
}
