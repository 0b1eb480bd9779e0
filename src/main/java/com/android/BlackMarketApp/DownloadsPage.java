/*
 * Lists which apps on the device the server knows about, marking each as installed, upgradable or
 * priced, and offers an "update all" button when any can be upgraded. queryDownloads snapshots
 * installed package names and version codes into apps, shows the spinner and starts
 * GetDownloadsTask. The task posts those packages to the server, rebuilds the row list held by
 * APKListViewManager from the JSON reply, and sets showupdateall. A runnable posted through
 * mHandler then shows the list and the button bar and sets ranonce. Once ranonce is set, onResume
 * repeats the whole query so the states stay current.
 */
package com.android.BlackMarketApp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.BlackMarketApp.ListViewManager.APKListViewManager;
import com.android.BlackMarketApp.httpconnector.sfClient;
import com.android.BlackMarketApp.httpconnector.sfRequest;

import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsPage extends Activity {
	private Handler mHandler = new Handler();
	private ImageButton searchbutton;
	private ImageView market_icon;
    /**
     * Package name to installed versionCode, replaced by each queryDownloads call before its task
     * starts and read by that task.
     */
    private TreeMap<String, Integer> apps;
    private MenuItem searchitem;
    private MenuItem applanetnetitem;
    private MenuItem homeitem;
	private Button update_all_button;
	/**
	 * Owns the row list; GetDownloadsTask clears and refills it, and the update-all button passes
	 * it to the download linker.
	 */
	private APKListViewManager apklistviewmanager;
	/**
	 * Stays false until the first task's UI runnable runs, so onResume re-queries only after a
	 * load has completed.
	 */
	private boolean ranonce = false;
	/**
	 * Written by GetDownloadsTask and read in the runnable it posts afterwards.
	 */
	private boolean showupdateall = false;
	
	private View.OnClickListener onclicklistener = new View.OnClickListener()
	{
    	@Override
    	public void onClick(View v) {
    		if (v.equals(searchbutton))
    		{
    			onSearchRequested();
    		}else if (v.equals(market_icon))
    		{
            	Intent myIntent = new Intent(DownloadsPage.this, BlackMarketApp.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("NotLauncher", true);
            	startActivity(myIntent);
    		}else if (v.equals(update_all_button))
    		{
    			Toast.makeText(DownloadsPage.this, 
    					"Your updates will start shortly.", 10).show();
	        	try {
					// The whole row list is handed over, including rows already up to date; a
					// RemoteException from this call is only logged.
					MainApplication.getInstance().getDownloadAPI().getDownloadLinker().startQueueUpdates(apklistviewmanager.getCategories());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
    		}
    	}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        super.setContentView(R.layout.my_downloads_activity);
        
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
        title_text.setText(R.string.my_downloads_title_lowercase);
        title_text.setTextSize(MainApplication.determineTextSize(title_text, R.dimen.max_title_text_size, R.dimen.title_width));
        
        FrameLayout panel = (FrameLayout)findViewById(R.id.content);
        ListView list_view = (ListView)panel.findViewById(R.id.list_view);
        apklistviewmanager = new APKListViewManager(list_view, this, this.mHandler);
        LinearLayout button_bar = (LinearLayout)findViewById(R.id.button_bar);
        update_all_button = (Button)button_bar.findViewById(R.id.update_all_button);
        update_all_button.setOnClickListener(onclicklistener);
        queryDownloads();
	}
	
	private void queryDownloads()
	{
		// The snapshot must be taken before the task starts, because GetDownloadsTask reads apps
		// as soon as it runs.
		apps = getInstalledApps();

        FrameLayout panel = (FrameLayout)findViewById(R.id.content);
        panel.setVisibility(View.GONE);
        LinearLayout spinner_layout = (LinearLayout)findViewById(R.id.fullscreen_loading_indicator);
        spinner_layout.setVisibility(View.VISIBLE);
        GetDownloadsTask mydownloadstask = new GetDownloadsTask();
        mydownloadstask.start();		
	}
	
	public void onResume()
	{
		// Skips the resume that follows onCreate, which has already started a query.
		if (ranonce)
		{
			queryDownloads();
		}
		super.onResume();
	}
	
	/**
	 * Packages with no versionName are left out. The TreeMap keeps names sorted, so the server
	 * list comes out in package-name order.
	 */
	private TreeMap<String, Integer> getInstalledApps() {
	    TreeMap<String, Integer> res = new TreeMap<String, Integer>();        
	    List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
	    for(int i=0;i<packs.size();i++) {
	        PackageInfo p = packs.get(i);
	        if (p.versionName == null) {
	            continue ;
	        }
	        res.put(p.packageName, p.versionCode);
	    }
	    return res; 
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.equals(searchitem))
		{
			this.onSearchRequested();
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
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		searchitem = menu.add(R.string.search);
		searchitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_search)));
		applanetnetitem = menu.add("Market-site.example");
		applanetnetitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.applanet_launcher)));
		homeitem = menu.add(R.string.home);
		homeitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_home)));
		return true;
	}
	
	private class GetDownloadsTask extends Thread
	{
		public void run()
		{
			String appstring = "", appversion = "";    		
    		// Keys and values are read in the same sorted order, so the two strings stay aligned
    		// by position. For example, {a=3, b=5} gives "a,b," and "3,5,", each with a trailing
    		// comma.
    		String[] allpacks = apps.keySet().toArray(new String[]{});
    		for (int i = 0;i < apps.size();i++)
    		{
    			appstring = appstring + allpacks[i] + ",";
    			appversion = appversion + apps.get(allpacks[i]) + ",";
    		}
    		
        	sfRequest request = sfClient.getInstance().createRequest();
        	request.setUrl(MainApplication.getInstance().PHONECONNECTION);
        	// Sends every installed package with its version; the server replies with the entries
        	// it knows.
        	request.setMethod("POST");
        	request.addParam("function", "getpkgs");
        	request.addParam("pkgs", appstring);
        	request.addParam("pkgvers", appversion);
        	request.execute();
        	 
        	String returnstuff = request.getResult();
        	
        	//In case we're re-running this query we should clear our old stuff
        	apklistviewmanager.getCategories().clear();
        	// Reset before parsing so the flag reflects only this reply, not a previous run.
        	showupdateall = false;
        	if (returnstuff != null && !returnstuff.equals(""))
        	{
        			JSONArray myjsonarray;
					try {
						myjsonarray = new JSONArray(returnstuff);

			        	for (int i = 0;i < myjsonarray.length(); i++)
			        	{
					        
							TreeMap<String, Object> mycategory = new TreeMap<String, Object>();
				        	 
				        	JSONObject currentjsonobject = myjsonarray.getJSONObject(i);
				        	
				        	mycategory.put("packagename", currentjsonobject.getString("packagename"));
							mycategory.put("programname", currentjsonobject.getString("programname"));									 
							// "realprice" always holds the listed price, with "FREE" shown as the
							// localized free label. "price" below may be replaced by an install
							// status.
							mycategory.put("realprice", currentjsonobject.getString("price").equals("FREE") ? getString(R.string.asset_free_label) : currentjsonobject.getString("price"));
							
							// -1 means not installed: getPackageInfo throws NameNotFoundException
							// for a missing package, leaving this value unchanged.
							int versioncode = -1;
							try {
								PackageInfo pInfo = getPackageManager().getPackageInfo(currentjsonobject.getString("packagename"), PackageManager.GET_META_DATA);
								versioncode = pInfo.versionCode;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							
							//If this is already installed
							if (versioncode != -1)
							{
								//If this is already up-to-date
								if (versioncode >= currentjsonobject.getInt("versioncode"))
								{
									// For example, installed 9 against server 9 gives Installed,
									// and so does a newer installed build.
									mycategory.put("price", getString(R.string.installed));
								}else
								{
									// For example, installed 7 against server 9 gives Upgradable,
									// and one such row is enough to show the update-all bar.
									mycategory.put("price", getString(R.string.upgradable));
									showupdateall = true;
								}
							}else
							{
								// When the app is not installed, the status column shows the price
								// instead.
								mycategory.put("price", currentjsonobject.getString("price").equals("FREE") ? getString(R.string.asset_free_label) : currentjsonobject.getString("price"));
							}
								
							// An empty iconurl falls back to the server's getimage function,
							// pointing at apk/<packagename>/icon.png.
							mycategory.put("iconurl", currentjsonobject.getString("iconurl") != null && 
									!currentjsonobject.getString("iconurl").equals("") ? 
											currentjsonobject.getString("iconurl") : 
												MainApplication.getInstance().PHONECONNECTION + "?function=getimage&location=apk/" + 
			        	 currentjsonobject.getString("packagename") + "/icon.png");
							mycategory.put("versioncode", currentjsonobject.getInt("versioncode"));								
							// A JSON null developer becomes an empty string, so the row never
							// holds a null there.
							mycategory.put("developer", currentjsonobject.isNull("developer") ? "" : currentjsonobject.getString("developer"));
							mycategory.put("averagerating", (float)currentjsonobject.getDouble("averagerating"));
							mycategory.put("id", currentjsonobject.getInt("id"));
							// The thumbnail resource is stored with each row for display until the
							// real icon at iconurl is available.
							mycategory.put("tempicon", R.drawable.ic_vm_thumbnail_big);
							
							apklistviewmanager.getCategories().add(mycategory);
			        	 }
					} catch (JSONException e) {
						// Malformed response: keep whatever was parsed so far
					}
	        }
	        
        	// Posted whether parsing succeeded or not, so the spinner is always replaced.
        	// showupdateall is read here after the worker has finished writing it.
        	mHandler.post(new Runnable() { 
		        @Override
				public void run() {
		        	FrameLayout panel = (FrameLayout)findViewById(R.id.content);
		        	ListView list_view = (ListView)panel.findViewById(R.id.list_view);
		        	list_view.setVisibility(View.VISIBLE);
		        	panel.setVisibility(View.VISIBLE);
		        	LinearLayout spinner_layout = (LinearLayout)findViewById(R.id.fullscreen_loading_indicator);
		        	spinner_layout.setVisibility(View.GONE);
		        	
		        	LinearLayout l_button_bar = (LinearLayout)findViewById(R.id.button_bar);
		        	// The update-all bar is shown only when at least one row is upgradable.
		        	if (showupdateall)
		        	{
		        		l_button_bar.setVisibility(View.VISIBLE);
		        	}else
		        	{
		        		l_button_bar.setVisibility(View.GONE);
		        	}
		        	
		        	// Set last, so later resumes trigger a fresh query.
		        	ranonce = true;
		        }
	        });
		}
	}
}
