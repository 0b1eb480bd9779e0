/*
 * Shows one app category as up to three tabbed lists (top paid, top free, newest), each filled
 * page by page from a remote JSON listing. TabHost asks this activity for each tab's content, and
 * createTabContent registers a panel and an APKListViewManager under the tab tag in two maps that
 * the rest of the code shares. Selecting an empty tab starts a GatherInfoTask for its first page,
 * and scrolling a list to its last row starts a LoadMoreTask for the next page. Both threads call
 * getLoadTask off the UI thread, then post their results through mHandler so the managers and
 * views change only on the UI thread.
 */
package com.android.BlackMarketApp;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.BlackMarketApp.ListViewManager.APKListViewManager;
import com.android.BlackMarketApp.httpconnector.sfClient;
import com.android.BlackMarketApp.httpconnector.sfRequest;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListAPKPage extends TabActivity implements TabHost.TabContentFactory {
	
	private ImageButton searchbutton;
	private ImageView market_icon;
	/**
	 * Category id from the launching intent; sent as the catid parameter of every listing request
	 * and also decides whether the paid tab exists.
	 */
	private int id;
	private RelativeLayout adwhirlLayout1;
	private AdView adView;
	/**
	 * Built during construction on the UI thread, so runnables posted from the worker threads run
	 * there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Maps tab tag ("tab1", "tab2", "tab3") to the manager that owns that tab's rows and server
	 * total; an entry appears only once createTabContent has run for the tag.
	 */
	private TreeMap<String, APKListViewManager> apklistviewmanagerlist = new TreeMap<String, APKListViewManager>();
	/**
	 * Non-null while a next-page fetch is in flight; loadMore starts a task only when this is
	 * null, and the task sets it back to null when it ends.
	 */
	private LoadMoreTask loadmoretask;
	/**
	 * Each tab's inflated panel, keyed by tag, so the loading indicator and list container can be
	 * toggled from the tab listener and GatherInfoTask.
	 */
	private TreeMap<String,FrameLayout> tablist = new TreeMap<String,FrameLayout>();
	private MenuItem searchitem;
	private MenuItem downloadsitem;
	private MenuItem applanetnetitem;
	private MenuItem homeitem;
	
	/**
	 * Builds the tabs with inflated TextView indicators; TabSpec.setIndicator(View) exists from
	 * API level 4, which is why onCreate uses this only above SDK 3. The work is posted, so the
	 * tabs are added after onCreate returns.
	 */
	private class MakeTab
	{
		public MakeTab()
		{
			mHandler.post(new Runnable() {
	 			public void run() {
	 				TextView tab1 = (TextView) View.inflate(CategoryListAPKPage.this, R.layout.info_tab_indicator, null);
	 				tab1.setText(R.string.top_paid);
	 				TextView tab2 = (TextView) View.inflate(CategoryListAPKPage.this, R.layout.info_tab_indicator, null);
	 				tab2.setText(R.string.top_free);
	 				TextView tab3 = (TextView) View.inflate(CategoryListAPKPage.this, R.layout.info_tab_indicator, null);
	 				tab3.setText(R.string.whats_new);
	 				
			  		if (id != 0 )
			  		{
			  			// Passing the activity as content factory makes TabHost call
			  			// createTabContent with this tab's tag when it needs the tab's view.
			  			getTabHost().addTab(getTabHost().newTabSpec("tab1").setIndicator(tab1).setContent(CategoryListAPKPage.this));
			  		}
					 getTabHost().addTab(getTabHost().newTabSpec("tab2").setIndicator(tab2).setContent(CategoryListAPKPage.this));
					 getTabHost().addTab(getTabHost().newTabSpec("tab3").setIndicator(tab3).setContent(CategoryListAPKPage.this));
	 			}
	 		});
		}
	}

	private View.OnClickListener onclicklistener = new View.OnClickListener()
	 {
   	public void onClick(View v) {
   		// Views are matched by identity against the two stored views; clicks on any other view do
   		// nothing.
   		if ( v.equals(searchbutton) )
  			{
  				onSearchRequested();
  			}
  			else if(v.equals(market_icon))
  			{
  				Intent myIntent = new Intent(CategoryListAPKPage.this, BlackMarketApp.class);
  				// CLEAR_TOP returns to an existing BlackMarketApp instance in the task, closing
  				// the activities above it, instead of stacking a new one.
  				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	    myIntent.putExtra("NotLauncher", true);
				startActivity(myIntent);
  			}
    	}
    };
   
    private AbsListView.OnScrollListener onscrolllistener = new AbsListView.OnScrollListener()
    {
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// The last row is on screen when the first visible plus the visible count reach the total,
		// e.g. first visible 40 + 10 visible == 50 rows. This fires on every scroll callback, so
		// loadMore relies on the single-task guard.
		if (firstVisibleItem+visibleItemCount == totalItemCount)
		{
			loadMore();
		}
	}
	// Only positions matter for paging, so state changes are ignored.
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };
    
	private TabHost.OnTabChangeListener ontabchangelistner = new TabHost.OnTabChangeListener()
	{
		public void onTabChanged(String tabId)
		{
			System.out.println("Got Tab Changed");
			// Null if TabHost has not yet asked for this tab's content, in which case nothing is
			// loaded here.
			APKListViewManager currentmanager = apklistviewmanagerlist.get(tabId);

			if (currentmanager != null)
			{
				// A zero total means no page has been stored yet, so returning to a loaded tab
				// keeps its rows; a tab whose last fetch reported zero apps fetches again each
				// time it is selected.
				if (currentmanager.getTotalAPK() == 0)
				{
					System.out.println("Trying new gather");
					FrameLayout panel = tablist.get(tabId);
					// The list stays hidden behind the full-screen indicator until
					// GatherInfoTask's UI runnable swaps them back.
					panel.findViewById(R.id.info_section_list_container).setVisibility(View.GONE);
			    	LinearLayout fullscreen_loading_indicator = (LinearLayout) panel.findViewById(R.id.fullscreen_loading_indicator);
					fullscreen_loading_indicator.setVisibility(View.VISIBLE);
					
					new GatherInfoTask(tabId).start();
				}
			}
		}

	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.tabbed_app_browser);
		 
        // getExtras() must be non-null here; a missing "id" reads as 0, which also drops the paid
        // tab.
        id = getIntent().getExtras().getInt("id");
		 
		searchbutton = (ImageButton) findViewById(R.id.search_button);
		searchbutton.setOnClickListener(onclicklistener);

		RelativeLayout title_area = (RelativeLayout) findViewById(R.id.title_subcategory);
		BitmapDrawable backgroundbitmap = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.title_bar_med_market));
		title_area.setBackgroundDrawable(backgroundbitmap);
		market_icon = (ImageView) findViewById(R.id.market_icon);
		market_icon.setBackgroundResource(R.drawable.ic_market_bag);
		market_icon.setOnClickListener(onclicklistener);
		
		
		TextView title_text = (TextView) findViewById(R.id.title_text);
		// Title font is loaded from the app's assets; the two texts are then sized by
		// MainApplication.determineTextSize against their maximum size and width dimensions.
		title_text.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Storopia.ttf"));
		TextView category_text = (TextView) findViewById(R.id.category_text);
		title_text.setText(getIntent().getExtras().getString("maincategory"));
		title_text.setTextSize(MainApplication.determineTextSize(title_text,R.dimen.max_title_text_size,R.dimen.title_width));
		category_text.setText(getIntent().getExtras().getString("subcategory"));
		category_text.setTextSize(MainApplication.determineTextSize(category_text,R.dimen.max_subcategory_text_size,R.dimen.subcategory_width));
		// id 0 has no "top paid" tab
			
		getTabHost().setOnTabChangedListener(ontabchangelistner);
		// Build.VERSION.SDK is a string, so it is parsed before comparing; SDK 3 and below get
		// plain text indicators instead.
		if ( Integer.valueOf(Build.VERSION.SDK) > 3 )
		{
			// The constructor only posts the tab-building runnable, so the instance itself is not
			// kept.
			new MakeTab();
		}
		else
		{
			String toppaid = getString(R.string.top_paid);
			String topfree = getString(R.string.top_free);
			String whatsnew = getString(R.string.whats_new);
		
			if (id != 0)
			{
				getTabHost().addTab(getTabHost().newTabSpec("tab1").setIndicator(toppaid, null).setContent(this));
			}
			getTabHost().addTab(getTabHost().newTabSpec("tab2").setIndicator(topfree, null).setContent(this));
			getTabHost().addTab(getTabHost().newTabSpec("tab3").setIndicator(whatsnew, null).setContent(this));
		}
		
		
        
		adwhirlLayout1 = (RelativeLayout) findViewById(R.id.adwhirlLayout4);
		
		// The banner is created in code and pinned bottom-centre inside the layout reserved for
		// it.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		adView.loadAd(new AdRequest());
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    adwhirlLayout1.addView(adView,layoutParams);
    }
    
   /**
    * Called by TabHost once per tag; registers the panel and a new manager under the tag before
    * returning, which is what lets the tab listener and the tasks find them.
    */
   public View createTabContent(String tag)
    {
	
	FrameLayout panel = (FrameLayout) View.inflate(this, R.layout.asset_info, null);
	tablist.put(tag,panel);
	// The shared layout's button bar is not used on this screen.
	panel.findViewById(R.id.info_buttons_bar).setVisibility(View.GONE);
	ListView list_view = (ListView) panel.findViewById(R.id.info_section_list);
	apklistviewmanagerlist.put(tag,new APKListViewManager(list_view,this,mHandler));
	
	list_view.setOnScrollListener(onscrolllistener);
	
        return panel;
    }
    
	/**
	 * onScroll fires repeatedly while the last row is visible, so the null check lets only one
	 * next-page fetch run at a time.
	 */
	public void loadMore()
	{
		if (loadmoretask == null)
		{
			loadmoretask = new LoadMoreTask();
			loadmoretask.start();
		}
	}
	
	/**
	 * Fetches one page of the listing for a tab and returns it as a LoadBundle with the tab tag,
	 * parsed rows and server total; pos is the row offset, 0 for the first page. Example: tag
	 * "tab2", pos 50 sends catid=id, position=50, orderby=downloadcount, filtertype=free. An empty
	 * result or a JSON error returns the bundle with whatever rows were parsed before it.
	 */
	private LoadBundle getLoadTask(String tag,int pos)
	{
 	 	String returnstuff;
 	 	LoadBundle thebundle = new LoadBundle();
 		
 		if (pos != 0)
 		{
 			// For later pages the current total is copied in first, so a failed or partial fetch
 			// does not overwrite the known total.
 			thebundle.setTotalApk(apklistviewmanagerlist.get(tag).getTotalAPK());
 		}

 		thebundle.setCurrentTab(tag);
 	 	sfRequest request = sfClient.getInstance().createRequest();
 	 	request.setUrl( MainApplication.getInstance().PHONECONNECTION );
 	 	request.setMethod( "NEWGET" );
 		request.addParam( "function", "listtheapps" );
 		request.addParam( "catid", String.valueOf(id) );
 		request.addParam( "position", String.valueOf(pos) );
 		// The tag picks sort order and price filter; a tag other than these three sends neither
 		// parameter.
 		if (tag.equals("tab1"))
 		{
 			request.addParam( "orderby", "downloadcount" );
 			request.addParam( "filtertype", "paid" );
 		}
 		else if(tag.equals("tab2"))
 		{
 			request.addParam( "orderby", "downloadcount" );
 			request.addParam( "filtertype", "free" );
 		}
 		else if(tag.equals("tab3"))
 		{
 			request.addParam( "orderby", "uploaddate" );
 			request.addParam( "filtertype", "all" );
 		}
 		JSONObject myjsonobject;
 		request.execute();
 		returnstuff = request.getResult();
 		// A null or empty response skips parsing and yields a bundle with no rows.
 		if (returnstuff != null && !returnstuff.equals(""))
 		{
 			try {
 				myjsonobject = new JSONObject(returnstuff);
 				JSONArray myjsonarray = myjsonobject.getJSONArray("apklisting");
 				for (int i=0;i < myjsonarray.length();i++)
 				{
 					TreeMap<String, Object> mycategory = new TreeMap<String, Object>();
 					JSONObject currentjsonobject = myjsonarray.getJSONObject(i);
 					mycategory.put("packagename", currentjsonobject.getString("packagename"));
 					mycategory.put("programname", currentjsonobject.getString("programname"));
 					// realprice always holds the listed price, with FREE shown as the localized
 					// free label, while price below may become an install status.
 					mycategory.put("realprice", currentjsonobject.getString("price").equals("FREE") ? getString(R.string.asset_free_label) : currentjsonobject.getString("price"));
 					// -1 marks the package as not installed; getPackageInfo throws
 					// NameNotFoundException in that case and leaves it at -1.
 					int versioncode = -1;
 					try
 					{
 						PackageInfo pInfo = getPackageManager().getPackageInfo(currentjsonobject.getString("packagename"), PackageManager.GET_META_DATA);
 						versioncode = pInfo.versionCode;
 					}
 					catch ( PackageManager.NameNotFoundException e)
 					{
 					}
 					
 					if ( versioncode != -1)
 					{
 						// Example: installed versionCode 12 against a listed 12 shows "installed";
 						// installed 11 against 12 shows "upgradable".
 						if(versioncode >= currentjsonobject.getInt("versioncode"))
 						{
 							mycategory.put("price", getString(R.string.installed));
 						}
 						else
							{
	 					    
							mycategory.put("price", getString(R.string.upgradable));
							}
 					}
 					else
 					{
 						mycategory.put("price", currentjsonobject.getString("price").equals("FREE") ? getString(R.string.asset_free_label) : currentjsonobject.getString("price"));
 					}
 					
 					// An empty iconurl falls back to the server's getimage URL for
 					// apk/<packagename>/icon.png.
 					mycategory.put("iconurl", currentjsonobject.getString("iconurl") != null && !currentjsonobject.getString("iconurl").equals("") ? (currentjsonobject.getString("iconurl")) :(MainApplication.getInstance().PHONECONNECTION + "?function=getimage&location=apk/" + currentjsonobject.getString("packagename") + "/icon.png"));
 					mycategory.put("versioncode", currentjsonobject.getInt("versioncode"));
 					// A JSON null developer is stored as an empty string.
 					mycategory.put("developer", currentjsonobject.isNull("developer") ? "" : currentjsonobject.getString("developer"));
 					mycategory.put("averagerating", (float) currentjsonobject.getDouble("averagerating"));
 					mycategory.put("id", currentjsonobject.getInt("id"));
 					mycategory.put("tempicon", R.drawable.ic_vm_thumbnail_big);
 					thebundle.getCatList().add(mycategory);
 				}
 				// apktotal is the server's count of all matching apps; LoadMoreTask compares it
 				// with the rows held to decide whether another page exists.
 				thebundle.setTotalApk(myjsonobject.getInt("apktotal"));
 			} catch (JSONException e) {
 			}
 		}
 		return thebundle;
 	}
	
	
	public void onResume()
	{
		// The current tag is null before any tab is added, so the manager is only touched once
		// tabs exist.
		if (getTabHost().getCurrentTabTag() != null)
		{
			apklistviewmanagerlist.get(getTabHost().getCurrentTabTag()).fixResume();
		}
		super.onResume();
	}
	
	/**
	 * Loads the first page for the tag it was given and applies it on the UI thread, replacing the
	 * tab's rows, setting its total and revealing the list.
	 */
	private class GatherInfoTask extends Thread
	{
		private String tag;
		
		public GatherInfoTask(String tag)
		{
			this.tag = tag;
		}
		
		public void run()
		{
			try
			{
				// Uses the tag it was created with, not the current tab, so the page lands in the
				// tab that asked even if the user has switched away.
				final LoadBundle thebundle = getLoadTask(tag,0);
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (thebundle != null && thebundle.getCurrentTab() != null)
						{
							// The first page replaces the rows, so a second gather for the same tab
							// (left and reopened before the first ended) lists them once.
							apklistviewmanagerlist.get(thebundle.getCurrentTab()).getCategories().clear();
							for (int i=0;i < thebundle.getCatList().size();i++)
							{
								apklistviewmanagerlist.get(thebundle.getCurrentTab()).getCategories().add(thebundle.getCatList().get(i));
							}
							
							if (apklistviewmanagerlist.get(thebundle.getCurrentTab()) != null)
							{
								apklistviewmanagerlist.get(thebundle.getCurrentTab()).setTotalAPK(thebundle.getTotalApk());
								// Called only after the rows and total are in place, then the list
								// is shown and the indicator hidden.
								apklistviewmanagerlist.get(thebundle.getCurrentTab()).fixCategoryChange();
								FrameLayout panel = tablist.get(thebundle.getCurrentTab());
								panel.findViewById(R.id.info_section_list_container).setVisibility(View.VISIBLE);
					    		LinearLayout fullscreen_loading_indicator = (LinearLayout) panel.findViewById(R.id.fullscreen_loading_indicator);
								fullscreen_loading_indicator.setVisibility(View.GONE);
							}
							else
							{
								FrameLayout panel = tablist.get(thebundle.getCurrentTab());
					    		LinearLayout fullscreen_loading_indicator = (LinearLayout) panel.findViewById(R.id.fullscreen_loading_indicator);
								fullscreen_loading_indicator.setVisibility(View.GONE);
							}
						}
					}
				});
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * Fetches the page after the rows already held for the current tab. Example: total 120 with 50
	 * rows requests position 50; total 50 with 50 rows fetches nothing and just clears the guard.
	 */
	private class LoadMoreTask extends Thread
	{
		public void run()
		{
			// The tag is read once at the start, so the page is added to the tab that was current
			// when the fetch began.
			String currenttag = CategoryListAPKPage.this.getTabHost().getCurrentTabTag();
			int totalapks = apklistviewmanagerlist.get(currenttag).getTotalAPK();
			int currentsize = apklistviewmanagerlist.get(currenttag).getCategories().size();
			if (totalapks > currentsize)
			{
				try
				{
					final LoadBundle thebundle = getLoadTask(currenttag,currentsize);
					mHandler.post(new Runnable()
					{
						public void run()
						{
							if (thebundle != null)
							{
								for (int i=0;i < thebundle.getCatList().size();i++)
								{
									apklistviewmanagerlist.get(thebundle.getCurrentTab()).getCategories().add(thebundle.getCatList().get(i));
								}
								apklistviewmanagerlist.get(thebundle.getCurrentTab()).setTotalAPK(thebundle.getTotalApk());
								apklistviewmanagerlist.get(thebundle.getCurrentTab()).fixCategoryChange();
							}
							// Cleared on the UI thread only after the rows are added, so the next
							// scroll to the bottom starts a fetch from the new size.
							loadmoretask = null;
						}
					});
				}
				catch (Exception e)
				{}
			}
			else
			{
				CategoryListAPKPage.this.loadmoretask = null;
			}
		}
	}

/**
 * Items are matched against those stored in onCreateOptionsMenu; every selection returns true,
 * including items not matched here.
 */
public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.equals(searchitem))
		{
			onSearchRequested(); 
		}
		else if (item.equals(downloadsitem))
		{
			Intent myIntent = new Intent(this, DownloadsPage.class);
			startActivity(myIntent);
		}
		else if (item.equals(applanetnetitem))
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
	     	i.setData(Uri.parse("http://www.appportal.example/"));
	     	startActivity(i);
		}
		else if (item.equals(homeitem))
		{
			Intent myIntent = new Intent(this, BlackMarketApp.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	myIntent.putExtra("NotLauncher", true);
	     	startActivity(myIntent);
		}
		return true;
		
	}
	
	/**
	 * Creates the four menu items and keeps them in fields so onOptionsItemSelected can tell them
	 * apart.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		
		 searchitem = menu.add(R.string.search);
		 searchitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_menu_search)));
		 //creates a menu item called downloads
		 downloadsitem = menu.add(R.string.my_downloads_short_title);
		 downloadsitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_menu_my_downloads)));
		 applanetnetitem = menu.add("AppPortal.example");
		 applanetnetitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.applanet_launcher)));
		 homeitem = menu.add(R.string.home);
		 homeitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_menu_home)));
		return true;
	}
}
