/*
 * Sets up the recent-query suggestion provider whose authority and mode doMySearch also uses when
 * saving each query.
 */
package com.android.BlackMarketApp;

import android.content.SearchRecentSuggestionsProvider;

/** Provider for the search history suggestions **/
public class MarketSearchHistory extends SearchRecentSuggestionsProvider {
	final static String AUTHORITY = "com.android.BlackMarketApp.SuggestionProvider";
	final static int MODE = DATABASE_MODE_QUERIES;
	public MarketSearchHistory() {
		super();
		setupSuggestions(AUTHORITY, MODE);
	}

}
