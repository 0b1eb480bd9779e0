/*
 * Builds the store's home screen: a styled title bar, navigation buttons for apps, games and
 * downloads, a list headed by a "latest" section, and a banner ad pinned to the bottom. onCreate
 * wires the buttons to one shared click listener and the options menu to onOptionsItemSelected,
 * both of which dispatch by comparing the clicked object with stored fields. It then starts
 * TheTask, a background thread that fetches the latest listing from the server and parses the JSON
 * reply. When the activity was not opened with the NotLauncher extra, that thread also checks the
 * store's own package against a server record, either starting a self-update download or showing a
 * changelog once per installed version. It fills the list manager's category maps with each
 * entry's install state. Every view change from the thread goes through the main-thread Handler,
 * ending with the loading indicator hidden and the list revealed.
 */
package com.android.BlackMarketApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.android.BlackMarketApp.layout.LiquidLayout;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackMarketApp extends Activity {
	private APKListViewManager apklistviewmanager;
	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * activity, which is the main thread. TheTask and APKListViewManager post all view work
	 * through it, because views may only be touched on that thread.
	 */
	private Handler mHandler = new Handler();
	private Button appsbutton;
    private Button gamesbutton;

	private ImageButton searchbutton;
	
	private ImageView market_icon;
	private Button downloadsbutton;
	
	/**
	 * Started in onCreate and stopped in onDestroy, so its lifetime matches the activity's.
	 */
	GoogleAnalyticsTracker tracker;
 
	private AdView adView;
    
    private RelativeLayout adwhirlLayout1;
    

    /**
     * These four items stay null until onCreateOptionsMenu runs. Until then, no branch in
     * onOptionsItemSelected can match.
     */
    private MenuItem searchitem;
    private MenuItem downloadsitem;
    private MenuItem applanetnetitem;
    private MenuItem unknownitem;
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setContentView(R.layout.home);
        tracker = GoogleAnalyticsTracker.getInstance();
        // The 20 is the dispatch interval passed to the tracker. The tracker needs this activity
        // as its context.
        tracker.start("UA-00000000-0",20,this);
        
        searchbutton = (ImageButton)findViewById(R.id.search_button);
  	  	searchbutton.setOnClickListener(onclicklistener); 
  	  	
  	  	RelativeLayout title_area = (RelativeLayout)findViewById(R.id.title_area);
    	BitmapDrawable backgroundbitmap = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.title_bar_med_market));
    	title_area.setBackgroundDrawable(backgroundbitmap);
		
		market_icon = (ImageView) findViewById(R.id.market_icon);
		market_icon.setOnClickListener(onclicklistener); 
    	
    	TextView title_text = (TextView)findViewById(R.id.title_text);
    	title_text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf"));
    	title_text.setText("appstore.example");

    	// The size is computed by MainApplication.determineTextSize from the maximum title size
    	// and title width dimension resources, which keeps the custom-font title within the bar.
    	title_text.setTextSize(MainApplication.determineTextSize(title_text, R.dimen.max_title_text_size,R.dimen.title_width));
    	
    	ImageView androidlogo = (ImageView) findViewById(R.id.android_logo);
    	androidlogo.setImageResource(R.drawable.market_android_logo);
    	androidlogo.setVisibility(android.view.View.VISIBLE);
    	
    	appsbutton = (Button)findViewById(R.id.nav_button1);
        appsbutton.setOnClickListener(onclicklistener); 
               
        gamesbutton = (Button)findViewById(R.id.nav_button2);
        gamesbutton.setOnClickListener(onclicklistener); 
        
        downloadsbutton = (Button)findViewById(R.id.nav_button3_alt);
        downloadsbutton.setVisibility(android.view.View.VISIBLE);
        downloadsbutton.setOnClickListener(onclicklistener); 
      
        ListView list_view = (ListView)findViewById(R.id.list_view);
        
        // The header is inflated without a parent so it can be attached to the list itself.
        // Passing false makes it non-selectable, but it still shifts item positions in the list by
        // one.
        TextView headerview = (TextView) View.inflate(this, R.layout.asset_info_section_header, null);
		headerview.setText(getString(R.string.latest_str));
		list_view.addHeaderView(headerview,null,false);
		
        // The manager receives the same Handler as TheTask, so both post to the main thread.
        apklistviewmanager = new APKListViewManager(list_view,this,mHandler);
        
        
        
        // The banner is centered horizontally and aligned to the bottom of this container.
        adwhirlLayout1= (RelativeLayout) findViewById(R.id.adwhirlLayout1);
        // Create the banner, load a request and add it to the ad area
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        AdRequest ad = new AdRequest();
        adView.loadAd(ad);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adwhirlLayout1.addView(adView, layoutParams2);

        // Started only after apklistviewmanager is assigned, because the thread calls
        // getCategories() on it. Starting it earlier could hit a null manager.
        new TheTask().start();
       
       
    }

	@Override
	public void onResume(){	
		// fixResume is only called once onCreate has built the manager.
		if (apklistviewmanager!=null)
			apklistviewmanager.fixResume();
		super.onResume();	
	}
	
	@Override
	 protected void onDestroy(){
		super.onDestroy();
		// Ends the tracker session started in onCreate.
		tracker.stop();
	}
	
    /**
     * One listener serves every button. Each view is matched by equals against the stored fields,
     * and a view matching none of them does nothing.
     */
    private View.OnClickListener onclicklistener =  new View.OnClickListener() {
	    public void onClick(View v) {
		
			if(v.equals(appsbutton)){
				
			    Intent myIntent = new Intent(BlackMarketApp.this,  CategoryListPage.class);
			    // The category id and maincategory name are passed as extras to CategoryListPage.
			    // The games branch below differs only in these two values.
			    myIntent.putExtra("id", 6); 
			    myIntent.putExtra("maincategory", "apps");
				
				startActivity(myIntent);
	        }
			else if(v.equals(gamesbutton)){
	
		        Intent myIntent = new Intent(BlackMarketApp.this,  CategoryListPage.class);

		        myIntent.putExtra("id", 2); 
		        myIntent.putExtra("maincategory", "games");

		        startActivity(myIntent);
			}
	        else if(v.equals(searchbutton)){
	        	onSearchRequested();
			}
	        
	        else if(v.equals(downloadsbutton)){
	        	
			    Intent myIntent = new Intent(BlackMarketApp.this,  DownloadsPage.class);
				
				startActivity(myIntent);
	        }
        }
    };
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Returns true for every item, matched or not, so the menu event is always reported as
    	// handled.
    	if(item.equals(searchitem)){	    			
			
			onSearchRequested();	
		}
		else if(item.equals(downloadsitem)){
				
		    Intent myIntent = new Intent(BlackMarketApp.this,  DownloadsPage.class);
			
			startActivity(myIntent);
	    }
		else if(item.equals(applanetnetitem)){

		    Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse("http://www.appstore.example/"));
		    startActivity(i);
	    }
		else if(item.equals(unknownitem)){
			
			// Opens CategoryListAPKPage with id 0 and the main and sub category taken from string
			// resources instead of a fixed category.
			Intent myIntent = new Intent(BlackMarketApp.this,  CategoryListAPKPage.class);
			
			myIntent.putExtra("id", 0);
			myIntent.putExtra("maincategory", getString(R.string.unknownlistingcat));
			myIntent.putExtra("subcategory", getString(R.string.unknownlistingdesc));
			
			startActivity(myIntent);
		}
		return true;
    }
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	
    	// Each item is kept in a field so onOptionsItemSelected can recognise it by identity.
    	searchitem = menu.add(R.string.search);
    	searchitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_search)));
    	downloadsitem = menu.add(R.string.my_downloads_short_title);
    	downloadsitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_my_downloads)));
    	
    	unknownitem = menu.add(R.string.unknownlisting);
    	unknownitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_help)));
    	applanetnetitem = menu.add("Appstore.example");
    	applanetnetitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.applanet_launcher)));
      
    	return true;
    }
    
    /**
     * Runs one fetch-and-parse pass and then ends. It reads apklistviewmanager and mHandler from
     * the enclosing activity.
     */
    private class TheTask extends Thread {

        @Override

        public void run() {
        	// This outer catch silently absorbs any exception, so the final post that hides the
        	// loading indicator always runs, even if the request or parsing fails.
        	try{
	        	sfRequest aRequest = sfClient.getInstance().createRequest();
	            aRequest.setUrl(MainApplication.getInstance().PHONECONNECTION);
                aRequest.setMethod("NEWGET");
                aRequest.addParam("function", "showlatestapp");
                
	        	aRequest.execute();	

	        	String returnstuff = aRequest.getResult();
	        	// The error toast does not stop processing. A failed load that still returned a
	        	// non-empty result is parsed below.
	        	if (!aRequest.getLoadSuccessful()){
	        		mHandler.post(new Runnable() {
	    				public void run() {
	    					
	    					Toast.makeText(BlackMarketApp.this, getString(R.string.networking_error), 10000).show();
	    					
	    				}
	    			});
	        	}
	        	// A null or empty reply leaves the existing list untouched. Otherwise the old
	        	// entries are cleared before being refilled.
	        	if(returnstuff!=null && !returnstuff.equals("")){
	        	apklistviewmanager.getCategories().clear();  	
	               
	        	try{
		        	JSONObject myjsonobject = new JSONObject(returnstuff);
	                
	                // The self-update and changelog check runs only when the intent has no extras
	                // or its NotLauncher flag is false.
	                if(getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("NotLauncher")){
			                
	                	try{
				            	// -1 marks the server's package as not installed on this device.
				            	int versioncode = -1;
				            	
		                	    JSONObject marketupdate = myjsonobject.getJSONObject("servermarket");
		                	    // The server price is copied to realprice before "price" is
		                	    // overwritten with an installed or upgradable label. The download
		                	    // task receives both values.
		                	    marketupdate.put("realprice", marketupdate.getString("price"));
		                	    boolean doupdate = false;
				                try {
			                    	PackageInfo pInfo = getPackageManager().getPackageInfo(marketupdate.getString("packagename"), PackageManager.GET_META_DATA);
			                    	versioncode = pInfo.versionCode;
			                    } catch (PackageManager.NameNotFoundException e) { 
			                    	
			                    }
	
				        		
			                    // Example: if version 5 is installed and the server lists 7, the
			                    // label becomes upgradable and doupdate is set. If 7 or higher is
			                    // installed, it reads installed and no download starts.
			                    if(versioncode != -1){
				        			if(versioncode >= marketupdate.getInt("versioncode"))
				        				marketupdate.put("price", getString(R.string.installed));
				        			
				        			else{
				        				marketupdate.put("price", getString(R.string.upgradable));
				        				doupdate = true;
				        			}
				        			
				        		}
				        		else{
				        			marketupdate.put("price", marketupdate.getString("price"));
				        		}
				        		if (doupdate){

					        		mHandler.post(new Runnable() {
		        	                    public void run() {

		        							Toast.makeText(BlackMarketApp.this,"Downloading latest applanet",10).show();
		        							
		        	                    }
		        							                    
		        	                });
					        		// A failure while building or starting the download is printed
					        		// and not rethrown, so the list below still loads.
					        		try{
					        		MainApplication.getInstance().getDownloadAPI().getDownloadLinker().makeDownloadTask(
			                				marketupdate.getInt("id"), 
			                				marketupdate.getString("packagename"), 
			                				marketupdate.getString("programname"), 
			                				marketupdate.getString("realprice"), 
			                				marketupdate.getString("price"), 
			                				marketupdate.isNull("developer")?"":marketupdate.getString("developer"),
			                				marketupdate.getInt("versioncode"),
			                				(float) marketupdate.getDouble("averagerating"),
			                				marketupdate.getString("iconurl")
			            			).startDownload();
					        		}
					        		catch(Exception e){
					        			e.printStackTrace();
					        		}
					        		
					        	}
			                	
			                	else{
			                		//Check the changelog version
			                		try{
			                		
				                		// The changelog is shown once per installed version.
				                		// Example: with a stored value of 0 and installed version
				                		// 12, 12 is saved and the dialog is shown; on the next
				                		// launch 12 < 12 is false, so it is skipped. When the
				                		// package is missing, versioncode is -1 and never exceeds
				                		// the stored value.
				                		SharedPreferences settings = getSharedPreferences("ApplanetChangeLog", MODE_PRIVATE);
				                		int viewedChangelogVersion = settings.getInt("VersionViewed",0);
				                		if(viewedChangelogVersion<versioncode){
				                			SharedPreferences.Editor editor = settings.edit();
				                			// The version is committed before the dialog is
				                			// posted, so it counts as viewed even if the dialog
				                			// never appears.
				                			editor.putInt("VersionViewed", versioncode);
				                			editor.commit();
				                			
				                			// Used as the message when the record has no changelog
				                			// field.
				                			String thechangelog = "Can't download the recent changelog";
				                			try{
				                				thechangelog = marketupdate.getString("changelog");
				                			}
				                			catch(Exception e){}
				                			// Parsed as HTML so any markup in the changelog
				                			// renders inside the dialog.
				                			final Spanned thechangelogview = Html.fromHtml(thechangelog);
				                			mHandler.post(new Runnable() {
		        	                            public void run() {
		        	                               
		        	               			    	
		        	            			        AlertDialog.Builder builder = new AlertDialog.Builder(BlackMarketApp.this);
		        	            			        builder.setTitle("Changelog")
		        	            			                .setMessage(thechangelogview)
		        	            			                .setCancelable(false)
		        	            			                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        	            			                    public void onClick(DialogInterface dialog, int id) {
		        	            			                         dialog.cancel();
		        	            			                    }
		        	            			                });
		        	            			        AlertDialog alert = builder.create();
		        	            			        alert.show();
		        	                            }
		        								                    
		        	                        });
				                		}
			                		}
			                		catch(Exception e){}
				                		
			                	}	                	
		                    	
		                    }
		                    catch(Exception e){
		                    	e.printStackTrace();
		                    }
	                
	                }
	        		// The "latest" array is read even if the servermarket block failed, because
	        		// that block catches its own exceptions. If the array is missing, the
	        		// JSONException catch below shows a toast.
	        		JSONArray myjsonarray = myjsonobject.getJSONArray("latest");
	        		
	        		for(int i = 0;i < myjsonarray.length();i++){
	        			
	        			TreeMap<String, Object> mycategory =  new TreeMap<String, Object>();
	
	            		JSONObject currentjsonobject = myjsonarray.getJSONObject(i);
	            		mycategory.put("packagename", currentjsonobject.getString("packagename"));
	            		mycategory.put("programname", currentjsonobject.getString("programname"));
	            		// The server's literal "FREE" is replaced with the localized free label.
	            		// Other prices pass through unchanged.
	            		mycategory.put("realprice", currentjsonobject.getString("price").equals("FREE")?getString(R.string.asset_free_label):currentjsonobject.getString("price"));
	            		  
	            		int versioncode = -1;
	            		try {
	                    	PackageInfo pInfo = getPackageManager().getPackageInfo(currentjsonobject.getString("packagename"), PackageManager.GET_META_DATA);
	                    	versioncode = pInfo.versionCode;
	                    } catch (PackageManager.NameNotFoundException e) { 
	                    	
	                    }
		        		// Uses the same comparison as the self-update check: an installed version
		        		// at or above the server's shows installed, a lower one shows upgradable,
		        		// and a package that is not installed shows its price.
		        		if(versioncode != -1){
		        			if(versioncode >= currentjsonobject.getInt("versioncode"))
		        				mycategory.put("price", getString(R.string.installed));
		        			
		        			else{
		        				mycategory.put("price", getString(R.string.upgradable));
		        			}
		        			
		        		}
		        		else{
		        			mycategory.put("price", currentjsonobject.getString("price").equals("FREE")?getString(R.string.asset_free_label):currentjsonobject.getString("price"));
		        		}
	        		  
	        		  
	            		// When iconurl is empty, an icon URL is built from PHONECONNECTION. For
	            		// example, package a.b gives ?function=getimage&location=apk/a.b/icon.png.
	            		mycategory.put("iconurl", (currentjsonobject.getString("iconurl")!=null &&
	            				!currentjsonobject.getString("iconurl").equals("") )?
	            				currentjsonobject.getString("iconurl") : (
	            				
	            				MainApplication.getInstance().PHONECONNECTION + "?function=getimage&location=apk/" + currentjsonobject.getString("packagename") + "/icon.png"
	            				)
	            		);
	            		mycategory.put("versioncode", currentjsonobject.getInt("versioncode"));
	            		// A JSON null developer is stored as an empty string.
	            		mycategory.put("developer", currentjsonobject.isNull("developer")?"":currentjsonobject.getString("developer"));
	            		mycategory.put("averagerating", (float) currentjsonobject.getDouble("averagerating"));
	            		mycategory.put("id", currentjsonobject.getInt("id"));
	            		// Stores a local drawable resource id under tempicon alongside the remote
	            		// iconurl.
	            		mycategory.put("tempicon", R.drawable.ic_vm_thumbnail_big);  		
	            		
	            		
	            		// Each map is appended to the manager's list directly from this background
	            		// thread.
	            		apklistviewmanager.getCategories().add(mycategory);
	        		}
	        		
	        	}  
	        	catch (JSONException e) {
	        		// Only JSON errors raise this toast. Any other exception falls through to the
	        		// outer catch without a message.
	        		mHandler.post(new Runnable() {
	    				public void run() {
	    					Toast.makeText(BlackMarketApp.this, getString(R.string.networking_error), 10000).show();
	    				}
	    			});
                }
	        	}
        	}
        	catch(Exception e){}
        	
        	// Posted on both success and failure: it shows the navigation area and list and
        	// removes the full-screen loading indicator.
        	mHandler.post(new Runnable() {
			    public void run() {
			
			    	LiquidLayout nav_area = (LiquidLayout)findViewById(R.id.nav_area);		
					nav_area.setVisibility(android.view.View.VISIBLE);
					LinearLayout asset_list = (LinearLayout)findViewById(R.id.asset_list);		
					asset_list.setVisibility(android.view.View.VISIBLE);
					LinearLayout progressview = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
					progressview.setVisibility(android.view.View.GONE);
			    	
			        
			        
			    }         
			});
        
        }
		   
	}
    
    
    
}
