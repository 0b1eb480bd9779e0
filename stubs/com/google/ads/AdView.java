/*
 * Stand-in for the ad service's banner: an empty view of no size, since the screens add it to their layout.
 * The ad service is not part of this project, so no ad is ever loaded.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	/**
	 * Size and unit id are ignored, unlike in the SDK's banner.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	/** No ad, so it takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
