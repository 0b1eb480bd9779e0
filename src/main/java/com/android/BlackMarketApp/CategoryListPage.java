/*
 * Shows the subcategories of one main category and opens the app list for whichever row is tapped.
 * onCreate reads the category id and title from the starting intent, builds the title bar and a
 * banner ad, then starts TheTask on a worker thread. TheTask fetches the category listing from the
 * server, turns each JSON entry into a row map, and posts back to the UI thread through mHandler.
 * On the UI thread it binds the rows to the list and swaps the loading spinner for the list. A row
 * tap forwards that row's id and name, plus the incoming main category, to CategoryListAPKPage.
 */
package com.android.BlackMarketApp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.BlackMarketApp.httpconnector.sfClient;
import com.android.BlackMarketApp.httpconnector.sfRequest;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListPage extends Activity {
	/**
	 * Created when the activity is constructed on the UI thread, so runnables posted through it
	 * from TheTask run on the UI thread.
	 */
	private Handler mHandler = new Handler(); 
	private RelativeLayout adwhirlLayout1;
	private ImageButton searchbutton;
	private ImageView market_icon;
	/**
	 * Category id from the starting intent, sent to the server as the id parameter of the listing
	 * request.
	 */
	private int id;
	private MenuItem searchitem;
	private MenuItem applanetnetitem;
	private AdView adView;
	private MenuItem downloadsitem;
	private MenuItem homeitem;
	
	/**
	 * One listener serves both title bar views and tells them apart by comparing against the
	 * stored fields. The search button opens the search UI and the market icon goes to the home
	 * page.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener()
	{
    	@Override
    	public void onClick(View v) {
    		if (v.equals(searchbutton))
    		{
    			onSearchRequested();
    		}else if (v.equals(market_icon))
    		{
            	Intent myIntent = new Intent(CategoryListPage.this, BlackMarketApp.class);
                // With CLEAR_TOP, an existing BlackMarketApp instance in the task has the
                // activities above it finished, so the user returns to it instead of stacking a
                // new copy.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("NotLauncher", true);
            	startActivity(myIntent);
    		} 
    	}
	};
	
	AdapterView.OnItemClickListener onitemclicklistener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
        	Intent myIntent = new Intent(CategoryListPage.this, CategoryListAPKPage.class);
    		@SuppressWarnings("unchecked")
    		Map<String, Object> currentmap = (Map<String, Object>)parent.getItemAtPosition(position);
           	myIntent.putExtra("id", (Integer)currentmap.get("id"));
           	// The main category is passed through unchanged from this page's own intent, so that
           	// intent must carry extras or this call fails.
           	myIntent.putExtra("maincategory", CategoryListPage.this.getIntent().getExtras().getString("maincategory"));
        	myIntent.putExtra("subcategory", (String)currentmap.get("name"));
            startActivity(myIntent);
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        super.setContentView(R.layout.categories_with_apps);
        
        // Extras must be present; if the "id" key is missing, getInt returns 0.
        id = this.getIntent().getExtras().getInt("id");
        
        searchbutton = (ImageButton)findViewById(R.id.search_button);
        searchbutton.setOnClickListener(onclicklistener);
        
        RelativeLayout title_area = (RelativeLayout)findViewById(R.id.title_area);
        BitmapDrawable backgroundbitmap = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.title_bar_med_market));
        title_area.setBackgroundDrawable(backgroundbitmap);
        
        market_icon = (ImageView)findViewById(R.id.market_icon);
        market_icon.setOnClickListener(onclicklistener);
        
        TextView title_text = (TextView)findViewById(R.id.title_text);
        Typeface bar_font = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
        title_text.setTypeface(bar_font);
        title_text.setText(this.getIntent().getExtras().getString("maincategory"));
        // The text size is chosen by MainApplication.determineTextSize from the maximum title size
        // and title width dimensions, so a long category name can fit the bar.
        title_text.setTextSize(MainApplication.determineTextSize(title_text, R.dimen.max_title_text_size, R.dimen.title_width));
        
        adwhirlLayout1 = (RelativeLayout)findViewById(R.id.adwhirlLayout2);
        // The banner is placed centred at the bottom of the ad container.
        adView =  new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        adView.loadAd(new AdRequest());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adwhirlLayout1.addView(adView,layoutParams);
        //Fire up ye new thread
        TheTask tt = new TheTask();
        // The network request runs off the UI thread; the list only appears once TheTask posts its
        // result back.
        tt.start();		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Compares against the items stored by onCreateOptionsMenu. Returning true for every item
		// marks each selection as handled, including unmatched ones.
		if (item.equals(searchitem))
		{
			this.onSearchRequested();
		}else if (item.equals(downloadsitem))
		{
        	Intent myIntent = new Intent(this, DownloadsPage.class);
        	startActivity(myIntent);
		}else if (item.equals(applanetnetitem))
		{
        	Intent i = new Intent(Intent.ACTION_VIEW);
        	i.setData(Uri.parse("http://www.market-site.example/"));
        	 
        	startActivity(i);
		}else if (item.equals(homeitem))
		{
        	Intent myIntent = new Intent(this, BlackMarketApp.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.putExtra("NotLauncher", true);
        	startActivity(myIntent);
		}
		return true;
	}
	
	/**
	 * Keeps a reference to each added item so onOptionsItemSelected can identify which one was
	 * picked.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		searchitem = menu.add(R.string.search);
		searchitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_search)));
		downloadsitem = menu.add(R.string.my_downloads_short_title);
		downloadsitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_my_downloads)));
		applanetnetitem = menu.add("Market-site.example");
		applanetnetitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.applanet_launcher)));
		homeitem = menu.add(R.string.home);
		homeitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_home)));
		return true;
	}
	
	/**
	 * Each run fills its own mycategories list, which is handed to the adapter only after parsing
	 * ends.
	 */
	private class TheTask extends Thread
	{
		private ArrayList<Map<String, Object>> mycategories = new ArrayList<Map<String, Object>>();
		public void run()
		 {
		     try
		        {		    	 		    	 
		        	 // Asks the server for the subcategories of this page's id, using the NEWGET
		        	 // method.
		        	 sfRequest request = sfClient.getInstance().createRequest();
		        	 request.setUrl(MainApplication.getInstance().PHONECONNECTION);
		        	 request.setMethod("NEWGET");
		        	 request.addParam("function", "getcategorylisting");
		        	 request.addParam("id", String.valueOf(id));
		        	 request.execute();
		        	 
		        	 String returnstuff = request.getResult();
		        	 // A null or empty result leaves mycategories empty. The page still shows an
		        	 // empty list instead of staying on the spinner, and a failed request says so.
		        	 if (!request.getLoadSuccessful())
		        	 {
		        		 // A Toast has to be shown from a thread with a Looper, so the error
		        		 // message is posted to the UI thread.
		        		 mHandler.post(new Runnable() {
		        			 public void run() {
		        				 Toast.makeText(CategoryListPage.this, getString(R.string.networking_error), 10000).show();
		        			 }
		        		 });
		        	 }
		        	 if (returnstuff != null && !returnstuff.equals(""))
		        	 {
		        		 try
		        		 {
			        		 // Expects a JSON array of objects that each have name, id and
			        		 // topdownloads. For example,
			        		 // [{"name":"Games","id":4,"topdownloads":"..."}] yields one row with
			        		 // id 4. A missing key throws and stops the loop.
			        		 JSONArray myjsonarray = new JSONArray(returnstuff);
				        	 for (int i = 0; i < myjsonarray.length(); i++)
				        	 {
					        	 TreeMap<String, Object> mycategory = new TreeMap<String, Object>();
					        	 JSONObject currentjsonobject = myjsonarray.getJSONObject(i);
								 mycategory.put("name", currentjsonobject.getString("name"));
								 mycategory.put("id", currentjsonobject.getInt("id"));
								 mycategory.put("topdownloads", currentjsonobject.getString("topdownloads"));
								 mycategories.add(mycategory);
				        	 }
		        		 }catch (JSONException e)
		        		 {
		        			 // Malformed response: keep whatever was parsed so far
		        		 }
		        	 }
		        }catch (Exception e)
		        {
		        }
		    // Reached even when the request threw, because the outer catch swallows the exception,
		    // so the spinner is always replaced.
		    mHandler.post(new Runnable() { 
		          public void run()
		          {
		        	  ListView list_view = (ListView)findViewById(R.id.list_view);
		        	  // Each row shows its "name" in category_label and its "topdownloads" text in
		        	  // featured_apps. The "id" value is kept only for the click handler.
		        	  SimpleAdapter simpleadapter = new SimpleAdapter(CategoryListPage.this, mycategories, R.layout.categories_with_apps_list_item, 
		        			  new String[]{"name", "topdownloads"}, 
		        			  new int[]{R.id.category_label, R.id.featured_apps});
		        	  list_view.setAdapter(simpleadapter);
		        	  
		        	  list_view.setOnItemClickListener(onitemclicklistener);
		        	  LinearLayout lv = (LinearLayout)findViewById(R.id.asset_list);
		        	  lv.setVisibility(View.VISIBLE);
		        	  LinearLayout spinner_layout = (LinearLayout)findViewById(R.id.fullscreen_loading_indicator);
		        	  // Hiding the spinner only after the adapter is set means the list never
		        	  // appears without its data.
		        	  spinner_layout.setVisibility(View.GONE);
		          }
		      });
		 }
	}
}
