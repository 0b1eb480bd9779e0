/*
 * Extends SimpleAdapter so that each comment row, after the usual text binding, also shows its
 * rating bar from "rating" and a user icon chosen by the integer "icontype".
 */
package com.android.BlackMarketApp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;

import com.android.BlackMarketApp.R;

import java.util.List;
import java.util.Map;

public class ListCommentsAdapter extends SimpleAdapter {
	
	public ListCommentsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// SimpleAdapter reuses convertView when given and binds the from/to text fields.
		View currentview = super.getView(position, convertView, parent);
		Map<String, Object> currentmap = (Map<String, Object>) getItem(position);
		RatingBar rating = ((RatingBar) currentview.findViewById(R.id.rating));
		// Expects a Float under "rating"; the unboxing requires it to be present.
		rating.setRating((Float) currentmap.get("rating"));
		rating.setVisibility(View.VISIBLE);
		
		int icontype = (Integer) currentmap.get("icontype");
		ImageView comment_rating_image = (ImageView)currentview.findViewById(R.id.comment_rating_image);
		// Only the values 0 to 4 pick an icon, and only type 0 also clears the padding; any other
		// value leaves the image view as it was.
		if (icontype == 0) {
			comment_rating_image.setImageResource(R.drawable.applanet_user_default);
			comment_rating_image.setPadding(0,0,0,0);
		} else if (icontype == 1) {
			comment_rating_image.setImageResource(R.drawable.applanet_user_donator);
		} else if (icontype == 2) {
			comment_rating_image.setImageResource(R.drawable.applanet_user_uploader);
		} else if (icontype == 3) {
			comment_rating_image.setImageResource(R.drawable.applanet_user_vip);
		} else if (icontype == 4) {
			comment_rating_image.setImageResource(R.drawable.applanet_user_admin);
		}
		
		return currentview;
	}

}
