/*
 * Shows a list of apps that match a search query, loaded page by page from a server. A search
 * intent, delivered at creation or through onNewIntent, reaches doMySearch: it stores the query in
 * lastquery, saves it as a recent suggestion, clears the list on the UI thread and starts
 * GetSearchTask. That worker calls getLoadTask at position 0 and posts the parsed rows back
 * through mHandler, which fills the list, writes the header count and picks either the list or the
 * no-results view. Scrolling to the end calls loadMore, which starts a LoadMoreTask only when none
 * is pending; it fetches the next page from the current list size. Worker threads read lastquery
 * and the manager's totals, while the rows themselves are changed only in runnables posted to
 * mHandler.
 */
package com.android.BlackMarketApp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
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
import android.widget.TextView;

import com.android.BlackMarketApp.ListViewManager.APKListViewManager;
import com.android.BlackMarketApp.httpconnector.sfClient;
import com.android.BlackMarketApp.httpconnector.sfRequest;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.TreeMap;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Activity for Handling Search **/
public class MarketSearch extends Activity {
	
	/**
	 * Holds the result rows (getCategories) and the server's total match count (getTotalAPK); both
	 * tasks compare these two values to decide whether another page exists.
	 */
	private APKListViewManager apklistviewmanager;
	/**
	 * Created when the activity is constructed on the main thread, so runnables that worker
	 * threads post here run on the UI thread, where the list may be changed.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Non-selectable header row above the results; GetSearchTask rewrites it with the count and
	 * query after each new search.
	 */
	private TextView headerview;
	
	/**
	 * The four menu items are kept from onCreateOptionsMenu so onOptionsItemSelected can tell them
	 * apart by equality.
	 */
	private MenuItem searchitem;
	private MenuItem downloadsitem;
	private MenuItem applanetnetitem;
	private MenuItem homeitem;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        super.setContentView(R.layout.search_results);
        
        /** Search Button **/
        searchbutton = (ImageButton)findViewById(R.id.search_button);
        // One shared listener serves both the search button and the market icon and tells them
        // apart by the clicked view.
        searchbutton.setOnClickListener(onclicklistener);
        
       
        
        /** Set background drawable **/
        RelativeLayout title_area = (RelativeLayout)findViewById(R.id.title_area);
        BitmapDrawable backgroundbitmap = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.title_bar_med_market));
        title_area.setBackgroundDrawable(backgroundbitmap);


        /** Set Market Icon to go home **/
        market_icon = (ImageView)findViewById(R.id.market_icon);
        market_icon.setOnClickListener(onclicklistener);
        

        TextView title_text = (TextView)findViewById(R.id.title_text);
        title_text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf"));
        title_text.setText(R.string.search_title_lowercase);
        title_text.setTextSize(MainApplication.determineTextSize(title_text, R.dimen.max_title_text_size, R.dimen.title_width));
        
              
        
        
        LinearLayout asset_list = (LinearLayout)findViewById(R.id.asset_list);
        
        FrameLayout list_empty = (FrameLayout)asset_list.findViewById(R.id.list_empty);
        // Hides the default empty text and inflates the search-specific no-results layout in its
        // place; GetSearchTask later looks up no_results_title inside this frame.
        list_empty.findViewById(R.id.list_empty_text).setVisibility(View.GONE);
        list_empty.addView(View.inflate(this, R.layout.search_no_results, null));

        
        ListView list_view = (ListView)asset_list.findViewById(R.id.list_view);
        
        headerview = (TextView)View.inflate(this,  R.layout.asset_info_section_header, null);
        // The header counts as an item in the list, so onScroll sees a total of at least 1 even
        // while no results are loaded.
        list_view.addHeaderView(headerview, null, false);
        
        // The manager gets the same handler the tasks post to, so its own work and theirs share
        // the UI thread.
        apklistviewmanager = new APKListViewManager(list_view,this, mHandler);
      
        list_view.setOnScrollListener(onscrolllistener);
        
        adwhirlLayout1 = (RelativeLayout)findViewById(R.id.adwhirlLayout3);
    	// The banner is placed centred at the bottom of its container by the layout rules built
    	// below.
    	adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
    	AdRequest adrequest = new AdRequest();
    	adView.loadAd(adrequest);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	adwhirlLayout1.addView(adView, params);
        
        
               
        /** Deliver other searches **/
        Intent queryIntent = getIntent();
         // Only a launch intent with ACTION_SEARCH starts a search here; later searches arrive
         // through onNewIntent.
         if (Intent.ACTION_SEARCH.equals(queryIntent.getAction())) {
        	 doMySearch(queryIntent.getStringExtra(SearchManager.QUERY));
         }        
    }
	private AdView adView;
	private RelativeLayout adwhirlLayout1;
	private ImageButton searchbutton;
    private ImageView market_icon;
    /**
     * Non-null while a page load is pending; cleared on the UI thread after the page is merged or
     * dropped, or by the worker when nothing is left to load.
     */
    private LoadMoreTask loadmoretask;
    /**
     * The query of the latest search, read by worker threads; it stays empty until the first
     * search.
     */
    private String lastquery = "";
    
    
    /** Loads the next page of results, unless a load is already running **/
    public void loadMore() {
		 // Scroll callbacks fire repeatedly at the end of the list, so this check keeps repeated
		 // callbacks from starting a second load while one is pending.
		 if (loadmoretask == null) {
			 loadmoretask = new LoadMoreTask();
			 loadmoretask.start();
		 }
		
	}
    /** Loads more results once the end of the list is visible **/
    private AbsListView.OnScrollListener onscrolllistener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True when the last item is on screen, e.g. first 10, visible 5, total 15 gives 15 ==
			// 15; the total includes the header row.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				loadMore();
			}
		}
	};

	/** Class to handle onclick events **/
    private View.OnClickListener onclicklistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Views are matched by identity against the references saved in onCreate.
			if (view.equals(searchbutton)) {
				MarketSearch.this.onSearchRequested();
			}
			else if (view.equals(market_icon)) {
				Intent myIntent = new Intent(MarketSearch.this, BlackMarketApp.class);
				// CLEAR_TOP brings back an existing home activity and removes the activities above
				// it, rather than stacking a new copy.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.putExtra("NotLauncher", true);
				startActivity(myIntent);
			}
			
		}
	};
	private class LoadMoreTask extends Thread {
		 
	     public void run() {
	    	 // Size and query are captured before the network call so the posted runnable can tell
	    	 // whether a new search replaced the list meanwhile.
	    	 int totalapks = apklistviewmanager.getTotalAPK();
	    	 final int currentsize = apklistviewmanager.getCategories().size();
	    	 final String thequery = lastquery;
	    	 // More pages exist only while the server total exceeds the rows held, e.g. total 55
	    	 // with 20 rows requests position 20; during a new search the total is 0, so nothing
	    	 // is fetched.
	    	 if (totalapks > currentsize) {
	    		 
	    		 
	        	 try {
	        		
	        		 // Uses lastquery, which is read again here rather than taken from the
	        		 // captured thequery.
	        		 final LoadBundle thebundle = getLoadTask(currentsize, lastquery);
	        		 
	        		 mHandler.post(new Runnable() {

						@Override
						public void run() {
							
							// A page for a list that a new search has since cleared is dropped.
							if (thebundle != null && thequery.equals(lastquery) && currentsize == apklistviewmanager.getCategories().size()) {
								// The new page is appended after the existing rows, keeping server
								// order.
								for (int i=0;i<thebundle.getCatList().size();i++) {
				         			apklistviewmanager.getCategories().add(thebundle.getCatList().get(i));
				         		}
				         		// The total comes from the page; for a nonzero position
				         		// getLoadTask starts from the known total, so a page that fails to
				         		// parse does not reset it.
				         		apklistviewmanager.setTotalAPK(thebundle.getTotalApk());
				         		// Called after every change to the rows in this file, once the
				         		// rows have been appended.
				         		apklistviewmanager.fixCategoryChange();
							}
							
							// Cleared even when the page was dropped, so the next scroll to the
							// end can start a fresh load.
							loadmoretask = null;
						}
			        	 
			         });
	        		   
	        	 } catch (Exception e) {}
	    	 }
	    	 else
	    	 {
	    		 loadmoretask = null;
	    	 }
	     }
	}
	/**
	 * This blocks on the network, so it is called only from worker threads. It never returns null:
	 * a null, empty or malformed response gives an empty or partial list, and the total is not set
	 * from the response: a later page keeps the known one.
	 */
	private LoadBundle getLoadTask(int pos, String search) {
		//Create collection for the bundle
     	LoadBundle thebundle = new LoadBundle();
     	if (pos != 0)
     		thebundle.setTotalApk(apklistviewmanager.getTotalAPK());
     	
     	//Open connection
     	sfRequest request = sfClient.getInstance().createRequest();
         //URL
     	request.setUrl(MainApplication.getInstance().PHONECONNECTION);
     	//Type of form to post as
         request.setMethod("NEWGET");
         //Function name
         request.addParam("function","searchtheapps");
         //Pass the App
         request.addParam("app",search);
         //Define the position
         request.addParam("position",String.valueOf(pos));
         //Execute
         request.execute();
         //Fetch the result
         String returnstuff = request.getResult();
         //Test for nullity of results
         if (returnstuff != null) {
         	// An empty body is treated like no data: no rows are added.
         	boolean isEmpty = returnstuff.equals("");

 				try {
 					if(!isEmpty) {
 						//Instantiate a JSON object from the request response
 						JSONObject myjsonobject = new JSONObject(returnstuff);
 						//Get the JSON Array contained therein
 						JSONArray myjsonarray = myjsonobject.getJSONArray("apklisting");
 						//For each object in the array, create a treemap of the individual properties
 						for(int i=0; i<myjsonarray.length();i++){
             				// Each result becomes a map keyed by the field names the list rows
             				// read.
             				TreeMap<String, Object> mycategory = new TreeMap<String,Object>();
             				// Missing required fields such as packagename, versioncode or id throw
             				// JSONException, which stops the loop and leaves earlier rows in the
             				// bundle.
             				JSONObject currentjsonobject = myjsonarray.getJSONObject(i);
             				
             				//Save package name
             				mycategory.put("packagename", currentjsonobject.getString("packagename"));
             				//Save program name
             				mycategory.put("programname", currentjsonobject.getString("programname"));	
             				//Save price
             				mycategory.put("realprice",currentjsonobject.getString("price").equals("FREE") ? getString(R.string.asset_free_label) : currentjsonobject.getString("price"));
             				// -1 marks the app as not installed on this device.
             				int versioncode = -1;
             				//Save the price in the peritent label, if needed
             				try {
             		    		   // getPackageInfo throws NameNotFoundException for an app that
             		    		   // is not installed, which leaves versioncode at -1.
             		    		   PackageInfo pInfo = getPackageManager().getPackageInfo(currentjsonobject.getString("packagename"), PackageManager.GET_META_DATA);
             		    		    versioncode = pInfo.versionCode;
             		    	   } catch (PackageManager.NameNotFoundException e) { }
             		    	   if (versioncode != -1) {
             		    		   // An installed version at or above the server's is shown as
             		    		   // installed, e.g. 12 against 10; below it, e.g. 9 against 10,
             		    		   // it is shown as upgradable.
             		    		   if (versioncode >= currentjsonobject.getInt("versioncode"))
             		    			  mycategory.put("price",getString(R.string.installed));
             		    		   else
             		    			  mycategory.put("price",getString(R.string.upgradable));
             		    		   
             		    	   } else {
             		    		   // Not installed: the price label mirrors realprice, with FREE
             		    		   // replaced by the localized free label.
             		    		   mycategory.put("price",currentjsonobject.getString("price").equals("FREE") ? getString(R.string.asset_free_label) : currentjsonobject.getString("price"));
             		    	   }
             				//Save icon url
             				mycategory.put("iconurl",(currentjsonobject.getString("iconurl") != null && !currentjsonobject.getString("iconurl").equals("") ? currentjsonobject.getString("iconurl") : MainApplication.getInstance().PHONECONNECTION + "?function=getimage&location=apk/" + currentjsonobject.getString("packagename") + "/icon.png"));
             				//Save current version code
             				mycategory.put("versioncode", currentjsonobject.getInt("versioncode"));	
             				//Save developer
             				mycategory.put("developer", currentjsonobject.isNull("developer") ? "" : currentjsonobject.getString("developer"));
             				//Save average rating
             				mycategory.put("averagerating", (float)currentjsonobject.getDouble("averagerating"));
             				//Save the market id number
             				mycategory.put("id", currentjsonobject.getInt("id"));									
             				//Save default icon placeholder resource
             				mycategory.put("tempicon",  R.drawable.ic_vm_thumbnail_big);	
             				//Add to the treemap list, this is what the list adapter needs
             				thebundle.getCatList().add(mycategory);
             				
             			}
 						
 						//Save the total discovered apks
 						thebundle.setTotalApk(myjsonobject.getInt("apktotal"));	
 					}
 				} catch(JSONException e) {
 					
 				}
 				
 			
         }  
         
         return thebundle;
	}

	/**
	 * Loads the first page of a new search and then updates the header, the list and the empty
	 * view.
	 */
	private class GetSearchTask extends Thread {
	     public void run() {
	    	 try {
	        		
	     		// Position 0 leaves the bundle's total unset before parsing, so the first page's
	     		// total comes only from the server response.
	     		final LoadBundle thebundle = getLoadTask(0, lastquery);
	     		 
	        	 mHandler.post(new Runnable() {

					@Override
					public void run() {
						
						// doMySearch cleared the rows before starting this task, so these rows
						// form the whole list.
						if (thebundle != null) {
							for (int i=0;i<thebundle.getCatList().size();i++) {
			         			apklistviewmanager.getCategories().add(thebundle.getCatList().get(i));
			         		}
			         		apklistviewmanager.setTotalAPK(thebundle.getTotalApk());
			         		apklistviewmanager.fixCategoryChange();
						}
						
			        	LinearLayout panel = (LinearLayout)findViewById(R.id.asset_list);
						ListView list_view = (ListView)panel.findViewById(R.id.list_view);
						// Produces text like 42 results for "chess", using the total just stored.
						headerview.setText(apklistviewmanager.getTotalAPK() + " results for "  + '"' + lastquery + '"');
			         	// Shows the list when any row arrived; otherwise shows the no-results
			         	// frame and hides the list.
			         	if (apklistviewmanager.getCategories().size() > 0) {
			                FrameLayout list_empty = (FrameLayout)panel.findViewById(R.id.list_empty);
			                list_empty.setVisibility(View.GONE);
			                list_view.setVisibility(View.VISIBLE);
			                panel.setVisibility(View.VISIBLE);
			        	}else {
			        		FrameLayout list_empty = (FrameLayout)panel.findViewById(R.id.list_empty);
			            
			            	TextView noresulttext = (TextView)list_empty.findViewById(R.id.no_results_title);
			            
			        		String nomatches = getString(R.string.search_no_assets);
					
			        		// Insert the query literally, so "$" or "\" in it are not read as group references
			        		noresulttext.setText(Html.fromHtml(nomatches.replaceAll("\\^1", Matcher.quoteReplacement(String.valueOf(lastquery)))));
			        		list_empty.setVisibility(View.VISIBLE);
			        		list_view.setVisibility(View.GONE);
			        		panel.setVisibility(View.VISIBLE);
			
			        	}   
			        	// Hides the full-screen indicator that doMySearch turned on, whether or
			        	// not results were found.
			        	LinearLayout fullscreen_loading_indicator = (LinearLayout)findViewById(R.id.fullscreen_loading_indicator);
			        	fullscreen_loading_indicator.setVisibility(View.GONE);
					}
		        	 
		         });
	        		   
	        	 } catch (Exception e) {}
	    	 
	    	
	    } 
	 }
	 
    @Override
    public void onResume() {
    	// Lets the list manager refresh its rows before the superclass resumes the activity.
    	if (apklistviewmanager != null)
    		apklistviewmanager.fixResume();
    	super.onResume();
    }
    
    private void doMySearch(String query) {
    	// Set first, so a pending LoadMoreTask that captured the old query drops its page.
    	lastquery = query;
    	// Record the query string in the recent queries suggestions provider.
    	SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
    	              MarketSearchHistory.AUTHORITY, MarketSearchHistory.MODE);
    	    	// Saves the query with no second suggestion line to the provider
    	    	// MarketSearchHistory sets up.
    	    	suggestions.saveRecentQuery(query, null);
    	//Return to the first item in the list
        ListView list_view = (ListView)((LinearLayout)findViewById(R.id.asset_list)).findViewById(R.id.list_view);
        list_view.requestFocus();
        // Scrolls back to the top so the new results start at the first row.
        list_view.setSelection(0);
		// The reset and task start run in a later message on the UI thread, after the current
		// callback returns.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
		
        		//Turn on loading indicator and hide results list for now
		        LinearLayout asset_list = (LinearLayout)findViewById(R.id.asset_list);
		        asset_list.setVisibility(View.GONE);
		        LinearLayout fullscreen_loading_indicator = (LinearLayout)findViewById(R.id.fullscreen_loading_indicator);
		        fullscreen_loading_indicator.setVisibility(View.VISIBLE);
				// Clearing the rows and zeroing the total together make any LoadMoreTask that
				// starts before the first page arrives find no more pages.
				apklistviewmanager.getCategories().clear();	   
				apklistviewmanager.setTotalAPK(0);
				new GetSearchTask().start();
			}
         	
        });
        
                
    	
    }
    
    @Override 
    protected void onNewIntent(Intent intent) {
    	// Replaces the stored intent so getIntent returns this latest search rather than the
    	// launch intent.
    	setIntent(intent);
    	 handleIntent(intent);
    }
    
    private void handleIntent(Intent intent) {
    	 if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	 doMySearch(intent.getStringExtra(SearchManager.QUERY));
         }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by identity with those created in onCreateOptionsMenu; every branch,
		// matched or not, reports the event as handled.
		if (item.equals(searchitem)) {
			MarketSearch.this.onSearchRequested();
		}
		else if (item.equals(downloadsitem)) {
			Intent myIntent = new Intent(MarketSearch.this, DownloadsPage.class);
			startActivity(myIntent);
		}
		else if (item.equals(applanetnetitem)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse("http://www.storefront.example/"));
	        startActivity(i);
		}
		else if (item.equals(homeitem)) {
			Intent myIntent = new Intent(MarketSearch.this, BlackMarketApp.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.putExtra("NotLauncher", true);
			startActivity(myIntent);
		}
		return true;
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
   
    	//Search
    	searchitem = menu.add(R.string.search);
    	// Each icon is decoded from a resource into a bitmap and wrapped in a drawable before
    	// being set.
    	searchitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),android.R.drawable.ic_menu_search)));
    	//Downloads Page
    	this.downloadsitem = menu.add(R.string.my_downloads_short_title);
    	this.downloadsitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.ic_menu_my_downloads)));
    	//Website
    	this.applanetnetitem = menu.add("Storefront.example");
    	this.applanetnetitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.applanet_launcher)));
    	//Home
    	this.homeitem = menu.add(R.string.home);
    	this.homeitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.ic_menu_home)));
    	// Returning true makes the menu show.
    	return true;
    }
}
