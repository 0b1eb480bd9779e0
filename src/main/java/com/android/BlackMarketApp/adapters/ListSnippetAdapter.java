/*
 * Extends SimpleAdapter for the app list: after the text binding, each row gets its average
 * rating, an icon loaded through the application's image loader, and a price label struck through
 * unless it reads as free, installed or upgradable.
 */
package com.android.BlackMarketApp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.BlackMarketApp.MainApplication;
import com.android.BlackMarketApp.R;

import java.util.List;
import java.util.Map;

public class ListSnippetAdapter extends SimpleAdapter {

	/**
	 * Kept because the image loader needs it cast to Activity, so this adapter must be built with
	 * an Activity.
	 */
	private Context context;
	public ListSnippetAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View currentview = super.getView(position, convertView, parent);
		// Rows containing a loading_more view are left unbound; only views without it get the
		// extra fields.
		if (currentview.findViewById(R.id.loading_more) == null) {
			Map<String, Object> currentmap = (Map<String, Object>) getItem(position);
			RatingBar rating = ((RatingBar) currentview.findViewById(R.id.rating));
			rating.setRating((Float) currentmap.get("averagerating"));
			rating.setVisibility(View.VISIBLE);

			ImageView myitem = (ImageView) currentview.findViewById(R.id.thumbnail);
			// The tag records which URL this thumbnail view is now meant to show.
			myitem.setTag(currentmap.get("iconurl"));
			MainApplication.getInstance().getImageLoader().DisplayImage((String) currentmap.get("iconurl"), (Activity)context, myitem);

			TextView myprice = (TextView) currentview.findViewById(R.id.price_or_state);
			// Example: a price equal to the installed string is drawn plain, while a price such as
			// 1.99 is drawn struck through.
			if (currentmap.get("price").equals(context.getString(R.string.asset_free_label)) || 
					currentmap.get("price").equals(context.getString(R.string.installed)) ||
					currentmap.get("price").equals(context.getString(R.string.upgradable))) {
				myprice.setText((String)currentmap.get("price"));
				// setPaintFlags replaces all flags, so a recycled row that was struck through
				// loses the strike here.
				myprice.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
			} 
			else
			{
				myprice.setText((String)currentmap.get("price"));
				myprice.setPaintFlags(Paint.ANTI_ALIAS_FLAG|Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}

		return currentview;
	}

}
