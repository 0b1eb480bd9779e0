/*
 * Each nested class is bound by @Implements to one framework class and adds no shadow methods, so
 * calls fall through to the framework code. Host and Activity extend the usual parent shadows, so
 * view group and activity group shadowing still applies.
 */
package com.android.BlackMarketApp;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabHost, TabSpec and TabActivity keep tabs in a list of their own:
 * no indicators in the TabWidget, no tab-change call for the first tab. These empty shadows put
 * the real classes back (robolectric.properties names them).
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}
}
