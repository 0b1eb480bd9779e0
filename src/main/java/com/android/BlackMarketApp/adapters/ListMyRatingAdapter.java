/*
 * Adapts SimpleAdapter so a row also shows a star rating. The base class binds the from/to
 * columns, then getView sets the row's RatingBar from the same data map.
 */
package com.android.BlackMarketApp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;

import com.android.BlackMarketApp.R;

import java.util.List;
import java.util.Map;

/**
 * Shows the user's own rating in the "my rating" row.
 */
public class ListMyRatingAdapter extends SimpleAdapter {

	public ListMyRatingAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class makes or reuses the row and fills its text views first, so only the
		// rating bar is left to set here.
		View currentview = super.getView(position, convertView, parent);
		// getItem returns the map at this position from the list given to the constructor; the
		// cast is unchecked because SimpleAdapter only knows it as Object.
		Map<String, Object> currentmap = (Map<String, Object>) getItem(position);
		// Each map needs a Float "myrating".
		((RatingBar) currentview.findViewById(R.id.info_my_rating_bar)).setRating((Float) currentmap.get("myrating"));
		return currentview;
	}

}
