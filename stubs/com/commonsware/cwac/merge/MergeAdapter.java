/*
 * Stand-in, written for this project: the list adapter that APKInfoPage builds its About tab
 * from. It joins views and adapters, in the order they are added, into one list. The original
 * library is not served by any package registry.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public void addView(View view) {
		addViews(Collections.singletonList(view));
	}

	/** The list stays live: views added to it or removed later show after notifyDataSetChanged. */
	public void addViews(final List<View> views) {
		pieces.add(new BaseAdapter() {
			public int getCount() {
				return views.size();
			}

			public Object getItem(int position) {
				return views.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				return views.get(position);
			}

			@Override
			public int getItemViewType(int position) {
				return IGNORE_ITEM_VIEW_TYPE;
			}

			@Override
			public boolean isEnabled(int position) {
				return false;
			}
		});
	}

	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces)
			count += piece.getCount();
		return count;
	}

	/** The piece that holds the position; position is then the index within it. */
	private ListAdapter pieceAt(int[] position) {
		for (ListAdapter piece : pieces) {
			if (position[0] < piece.getCount())
				return piece;
			position[0] -= piece.getCount();
		}
		return null;
	}

	public Object getItem(int position) {
		int[] p = { position };
		return pieceAt(p).getItem(p[0]);
	}

	/**
	 * Gives the merged position, unlike the CWAC MergeAdapter, which passes on the id reported by
	 * the piece that holds the position.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] p = { position };
		return pieceAt(p).getView(p[0], convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : pieces)
			count += piece.getViewTypeCount();
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				int type = piece.getItemViewType(position);
				return type < 0 ? type : offset + type;
			}
			position -= piece.getCount();
			offset += piece.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] p = { position };
		return pieceAt(p).isEnabled(p[0]);
	}
}
