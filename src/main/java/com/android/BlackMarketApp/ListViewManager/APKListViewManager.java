/*
 * Binds a ListView to a shared list of item maps through ListSnippetAdapter, with a footer whose
 * loading indicator shows while the reported total exceeds the loaded count. Setup and view
 * updates are posted to the given handler. fixResume starts a background thread that compares each
 * item's package with the installed packages and posts new "price" values for the rows that
 * differ, followed by an adapter refresh. Tapping a row opens APKInfoPage with that row's fields
 * as extras. Callers fill the list returned by getCategories and refresh through
 * fixCategoryChange.
 */
package com.android.BlackMarketApp.ListViewManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.android.BlackMarketApp.APKInfoPage;
import com.android.BlackMarketApp.MainApplication;
import com.android.BlackMarketApp.R;
import com.android.BlackMarketApp.adapters.ListSnippetAdapter;

import java.util.ArrayList;
import java.util.Map;

public class APKListViewManager {

	private Activity activity;
	private ListView listview;
	private Handler mHandler;
	private FixInstallTask fixinstall;
	private View footerview;
	/**
	 * Shared by the adapter, the install-check thread and the click listener; getCategories hands
	 * out this same instance, so adding to it changes what the adapter shows once it is notified.
	 */
	private ArrayList<Map<String, Object>> mycategories = new ArrayList<Map<String,Object>>();
	private int totalapk = 0;

	public APKListViewManager(ListView listview,Activity activity, Handler mHandler) {
		this.mHandler = mHandler;
		this.activity = activity;
		this.listview = listview;
		// Posted so the listener, footer and adapter are set up on the handler's thread; the
		// footer is added before setAdapter, so the ListView wraps the adapter in a
		// HeaderViewListAdapter, which fixCategoryChange unwraps.
		this.mHandler.post(new Runnable() {
			public void run() {
				APKListViewManager.this.listview.setOnItemClickListener(onitemclicklistener);
				footerview = View.inflate(APKListViewManager.this.activity, R.layout.asset_list_footer, null);
				// The false flag makes the footer non-selectable.
				APKListViewManager.this.listview.addFooterView(footerview,null, false);

				APKListViewManager.this.listview.setAdapter(new ListSnippetAdapter(APKListViewManager.this.activity,
						mycategories, R.layout.asset_list_snippet, new String[] {
						"programname", "developer", "tempicon" }, 
						new int[] { R.id.title, R.id.author, R.id.thumbnail }));
			}
		});
	}

	public int getTotalAPK() {
		return totalapk;
	}

	public void setTotalAPK(int total) {
		totalapk = total;
		this.mHandler.post(new Runnable() {
			public void run() {
				// The count is read when the runnable runs: with a total of 50 and 20 rows loaded
				// the indicator shows; with 50 loaded it is hidden.
				if (totalapk > mycategories.size()) {
					footerview.findViewById(R.id.loading_more).setVisibility(View.VISIBLE);
				} else {
					footerview.findViewById(R.id.loading_more).setVisibility(View.GONE);
				}
			}
		});
	}

	public ArrayList<Map<String, Object>> getCategories() {
		return mycategories;
	}

	/**
	 * Keeps at most one install check running: the previous thread is interrupted, and ends its scan
	 * before the next item, when a new one starts.
	 */
	public void fixResume() {
		if (fixinstall != null) {fixinstall.interrupt();fixinstall = null;}
		fixinstall = new FixInstallTask();
		fixinstall.start();
	}

	public void fixCategoryChange() {
		this.mHandler.post(new Runnable() {
			public void run() {
				// With a footer attached, getAdapter returns the HeaderViewListAdapter wrapper, so
				// notifyDataSetChanged must reach the ListSnippetAdapter inside it.
				if (listview.getAdapter() instanceof HeaderViewListAdapter)
				{
					if (((HeaderViewListAdapter)listview.getAdapter()).getWrappedAdapter() instanceof ListSnippetAdapter) {
						((ListSnippetAdapter)((HeaderViewListAdapter)listview.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
					}
				}
				else if (listview.getAdapter() instanceof ListSnippetAdapter) {
					((ListSnippetAdapter)listview.getAdapter()).notifyDataSetChanged();
				} 
			}
		});
	}

	// Updates each item's price label to reflect whether the package is installed or upgradable.
	private class FixInstallTask extends Thread {
		public void run() {
			boolean stuffchanged = false;
			// Uses the shared list directly, not a copy; its size is rechecked on each pass.
			ArrayList<Map<String, Object>> currentlist = mycategories;
			if (currentlist != null) {
				// Any exception ends the scan without a report, but updates already posted still
				// apply and the refresh below still runs if something changed.
				try {
					for(int i=0;i<currentlist.size() && !isInterrupted();i++) {
						// -1 stands for not installed; a NameNotFoundException leaves it
						// unchanged.
						int versioncode = -1;
						try {
							PackageInfo pInfo = MainApplication.getInstance().getPackageManager().
							getPackageInfo((String) currentlist.get(i).get("packagename"), PackageManager.GET_META_DATA);
							versioncode = pInfo.versionCode;
						}
						catch (PackageManager.NameNotFoundException exception) {
						}
						
						String oldprice = (String) currentlist.get(i).get("price");
						String currentprice;
						if (versioncode != -1) {
							// Example: an installed versionCode of 12 against an item versioncode
							// of 10 gives the installed label, against 14 the upgradable label; a
							// package that is not installed falls back to realprice.
							if (versioncode >= (Integer) currentlist.get(i).get("versioncode")) {
								currentprice = MainApplication.getInstance().getString(R.string.installed);								
							} else {
								currentprice = MainApplication.getInstance().getString(R.string.upgradable);
							}
							
						} else {
							currentprice = (String) currentlist.get(i).get("realprice");
						}
						final Map<String, Object> thelistitem = currentlist.get(i);
						final String thecurrentprice = currentprice;
						if (!oldprice.equals(currentprice)) {
							stuffchanged = true;
							// The map is written on the handler's thread, where the adapter reads
							// it; fixCategoryChange posts to the same handler afterwards, so the
							// refresh is queued behind every price update.
							mHandler.post(new Runnable() {
								public void run() {
									thelistitem.put("price", thecurrentprice);
								}
							});
						}

					}
				}
				catch (Exception e) {
				}
				if (stuffchanged)
					fixCategoryChange();
			}
		}
	}


	private AdapterView.OnItemClickListener onitemclicklistener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent myIntent = new Intent(activity, APKInfoPage.class);
			Map<String, Object> currentmap = (Map<String, Object>) parent.getItemAtPosition(position);
			myIntent.putExtra("id", (Integer) currentmap.get("id"));
			myIntent.putExtra("packagename", (String) currentmap.get("packagename"));
			myIntent.putExtra("programname", (String) currentmap.get("programname"));
			myIntent.putExtra("realprice", (String) currentmap.get("realprice"));
			myIntent.putExtra("price", (String) currentmap.get("price"));
			myIntent.putExtra("versioncode", (Integer) currentmap.get("versioncode"));
			myIntent.putExtra("developer", (String) currentmap.get("developer"));
			myIntent.putExtra("averagerating", (Float) currentmap.get("averagerating"));
			// When iconurl is null or empty, an image URL is built from PHONECONNECTION with the
			// package name in the location parameter.
			myIntent.putExtra("iconurl", (String) (currentmap.get("iconurl") != null && !currentmap.get("iconurl").equals("") ? 
					currentmap.get("iconurl") : MainApplication.getInstance().PHONECONNECTION + "?function=getimage&location=apk/" + currentmap.get("packagename") + "/icon.png"));
			activity.startActivity(myIntent);
		}
	};

}
