/*
 * Shows one catalog app's details as two tabs, an info tab and a comments tab, each filled lazily
 * by a worker thread that queries the server and then posts its UI work through mHandler. The info
 * load fills the shared theapkinfos map, which the list rows, the rating and comment dialogs, the
 * action buttons and the launch or uninstall handlers all read afterwards. The install status
 * lives in the intent's price extra and is recomputed from the installed version code on create
 * and on resume. That status drives the header text and decides which buttons and review rows
 * appear. A Google account name found in the background enables the review rows and is sent with
 * rating updates.
 */
package com.android.BlackMarketApp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.android.BlackMarketApp.adapters.ListCommentsAdapter;
import com.android.BlackMarketApp.adapters.ListMyRatingAdapter;
import com.android.BlackMarketApp.httpconnector.sfClient;
import com.android.BlackMarketApp.httpconnector.sfRequest;
import com.android.BlackMarketApp.services.DownloadApi;
import com.android.BlackMarketApp.services.DownloadLinker;
import com.android.BlackMarketApp.services.DownloadTask;
import com.commonsware.cwac.merge.MergeAdapter;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own tab content factory, so createTabContent builds both panels, and as an Observer
 * so the account lookup can report back through update.
 */
public class APKInfoPage extends TabActivity implements TabHost.TabContentFactory, Observer {

	/**
	 * Name of the first Google account, or empty until GetAccountsTask finds one. While it is
	 * empty, updateRating hides every my-review row, and it is the email AboutTask sends if the
	 * lookup has not finished yet.
	 */
	private String accessname = "";
    /**
     * Details from the findappbyid response, keyed by the JSON field names, and null until
     * AboutTask starts parsing. Ratings are stored as Float and counts and version code as
     * Integer, so the casts elsewhere depend on those types. The dialogs write myrating and
     * mycomment back into this map.
     */
    private TreeMap<String,Object> theapkinfos;

    // Background Views
    private ArrayList<TreeMap<String,Object>> ratingdialoglist;
    /**
     * These lists and ratingdialoglist back adapters inside the info tab's MergeAdapter.
     * updateRating clears and refills the same instances, so assigning new list objects would
     * detach them from the rows already on screen.
     */
    private ArrayList<TreeMap<String,String>> postcommentdialoglist;
    private ArrayList<TreeMap<String,String>> editcommentdialoglist;
    /**
     * Holds at most the my-review section header and is handed to the MergeAdapter as views, so
     * the header appears or disappears together with the review rows.
     */
    private ArrayList<View> myreviewheader;


    /**
     * Created with the activity on the main thread, so every Runnable posted to it from the worker
     * threads runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    
    private FramedImageView scth1;
    private FramedImageView scth2;
    
    /**
     * Assigned only on API levels above 4; update compares the notifying Observable against it to
     * recognise the account lookup.
     */
    private GetAccountsTask theaccounttask = null;
    
    /**
     * Set by the worker threads once a load succeeds and checked by the tab listener, so a tab
     * fetches again only while its earlier load has not succeeded.
     */
    private Boolean commentsloaded = false;
    private Boolean aboutinfoloaded = false;
    
    /**
     * Kept so onOptionsItemSelected can identify the selected item by equality with these
     * references.
     */
    private MenuItem searchitem;
    private MenuItem downloadsitem;
    private MenuItem applanetnetitem;
    private MenuItem homeitem;
    
    /**
     * Both dialogs are built in AboutTask's UI step, after theapkinfos exists, because their
     * constructors read myrating and mycomment from it.
     */
    private CommentDialog commentdialog;
    private RatingDialog ratingdialog;

    private RelativeLayout adwhirlLayout1;
    private AdView adView;    
    /**
     * Root views of the two tabs, set by createTabContent. Every later lookup of the list, the
     * buttons and the loading indicators goes through them, so they must exist before the worker
     * threads post their UI work.
     */
    private FrameLayout tab1panel;
    private FrameLayout tab2panel;
    
    /**
     * Starts the matching lazy load when a tab becomes current. The listener is installed before
     * the tabs are added, so making the first tab current also starts the info load, and returning
     * to a tab whose load failed retries it.
     */
    private TabHost.OnTabChangeListener ontabchangelistner = new TabHost.OnTabChangeListener()
    {

		@Override
		public void onTabChanged(String tabId) {
			if (tabId.equals("tab1"))
			{
				if (!aboutinfoloaded)
				{
					getAboutInfo();
				}
			}
			else if (tabId.equals("tab2"))
			{
				if (!commentsloaded)
				{
					getAllComments();
				}
			}
		}
    	
    };
    
    /**
     * Dispatches clicks on the info list. A row is told apart first by the class of the clicked
     * view and then by comparing its visible text to string resources, so changing a row's label
     * or layout changes which action the click triggers.
     */
    private AdapterView.OnItemClickListener onitemclicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
            if (view instanceof TextView)
            {
            	if(((TextView)view).getText().equals(getString(R.string.view_applications_label)))
            	{
            		// Opens the search screen with a pub query built from the developer extra. For
            		// example, developer Foo Apps gives the query pub:"Foo Apps".
            		Intent searchintent = new Intent(APKInfoPage.this,com.android.BlackMarketApp.MarketSearch.class);
            		searchintent.setAction(Intent.ACTION_SEARCH);
            		searchintent.putExtra(SearchManager.QUERY, "pub:\""+getIntent().getExtras().getString("developer")+"\"");
            		startActivity(searchintent);
            	}
            	else if(((TextView)view).getText().equals(getString(R.string.info_post_comment)))
            	{
            		// The post-comment row is single-line while the edit row further down is
            		// two-line, yet both open the same comment dialog.
            		commentdialog.show();
            	}
            	else if(((TextView)view).getText().equals(getString(R.string.visitmarketpage)))
            	{
            		// Any failure to start the market viewer, such as no app handling market URIs,
            		// is swallowed and the click does nothing.
            		try
            		{
            			Intent i = new Intent(Intent.ACTION_VIEW);
            			i.setData(Uri.parse("market://details?id="+theapkinfos.get("packagename")));
            			startActivity(i);
            		}
            		catch(Exception ex)
            		{
            			
            		}
            	}
            	
            }
            else if (view instanceof TwoLineListItem)
            {
            	if (((TwoLineListItem) view).findViewById(android.R.id.text1) != null)
            	{
	        		if(((TextView)((TwoLineListItem) view).findViewById(android.R.id.text1)).getText().equals(getString(R.string.view_website_label)))
	        		{
	        			if (!((String)theapkinfos.get("developer_url")).toLowerCase().startsWith("http://")
	        					&& !((String)theapkinfos.get("developer_url")).toLowerCase().startsWith("https://"))
	        			{
	        				theapkinfos.put("developer_url", "http://"+theapkinfos.get("developer_url"));
	        			}
	        			Intent i = new Intent(Intent.ACTION_VIEW);
	        			i.setData(Uri.parse((String)theapkinfos.get("developer_url")));
	        			startActivity(i);
	        		}
	        		else if(((TextView)((TwoLineListItem) view).findViewById(android.R.id.text1)).getText().equals(getString(R.string.flaggingbroken_title)))
	        		{
						reportBroken();
	        		}
	        		else if(((TextView)((TwoLineListItem) view).findViewById(android.R.id.text1)).getText().equals(getString(R.string.info_my_comment)))
	        		{
	        			commentdialog.show();
	        		}
            	}
            }
            else if (view instanceof LinearLayout)
            {
            	// The rate-it row is recognised as the LinearLayout that contains the my-rating
            	// bar, and tapping it opens the rating dialog.
            	if (view.findViewById(R.id.info_my_rating_bar) != null)
            	{
            		ratingdialog.show();
            	}
            }
		}
    	
    };

	/**
	 * Sets up the header from intent extras and adds the tabs. The detail data itself is fetched
	 * only when a tab becomes current.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setContentView(R.layout.tabbed_asset_info);
        
        System.out.println("Before account");
        // AccountManager exists from API level 5 on, so the account lookup runs only above level
        // 4. The task starts its own thread inside its constructor.
        if (Integer.valueOf(android.os.Build.VERSION.SDK)>4)
        {
        	try
        	{
	        	System.out.println("In accounts");
	       		theaccounttask = new GetAccountsTask(); 		
        	}
        	catch(Exception ex)
        	{
        		System.out.println("error before observer");
        	}
        }
        
        // When opened from a notification, the header status is recomputed from the installed
        // version. An installed code of 12 against an extra of 12 gives installed, and against 13
        // gives upgradable. A package that is not installed leaves versioncode at -1, so the real
        // price is shown.
        if(getIntent().getExtras().getBoolean("fromnotification"))
        {
           	PackageInfo pInfo = null;
           	int versioncode = -1;
           	try {
			     pInfo = getPackageManager().getPackageInfo(getIntent().getExtras().getString("packagename"), PackageManager.GET_META_DATA);
				 versioncode = pInfo.versionCode;	
			} catch (PackageManager.NameNotFoundException e) {
				
			}
           	if (versioncode != -1)
           	{
           		if (versioncode>=getIntent().getExtras().getInt("versioncode"))
           		{
           			getIntent().putExtra("price", getString(R.string.installed));
           		}
           		else
           		{
           			getIntent().putExtra("price", getString(R.string.upgradable));
           		}	
           	}
           	else
           	{
           		getIntent().putExtra("price", getIntent().getExtras().getString("realprice"));
           	}
           	

            // The notification is cancelled using the app id as the notification id.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int appid = getIntent().getExtras().getInt("id");
            mNotificationManager.cancel(appid);
        }

        // Sets the title bar background and inserts the snippet layout as the area's first child,
        // where the header views below are looked up.
        FrameLayout title_area = (FrameLayout) findViewById(R.id.asset_snippet);
        BitmapDrawable backgroundbitmap = new BitmapDrawable(
        		BitmapFactory.decodeResource(getResources(), R.drawable.title_bar_med_market));
		title_area.setBackgroundDrawable(backgroundbitmap);
		LinearLayout headerview =  (LinearLayout)View.inflate(this,R.layout.asset_snippet, null);
        title_area.addView(headerview,0);
		
		ImageView thumbnail = (ImageView)headerview.findViewById(R.id.thumbnail);

		TextView title = (TextView)headerview.findViewById(R.id.title);
        TextView author = (TextView)headerview.findViewById(R.id.author);
        TextView price = (TextView)headerview.findViewById(R.id.price);
        RatingBar rating = (RatingBar)headerview.findViewById(R.id.rating);
 
        thumbnail.setImageResource(R.drawable.ic_vm_thumbnail_big);
        title.setText(getIntent().getExtras().getString("programname"));
        author.setText(getIntent().getExtras().getString("developer"));
        // Free, installed and upgradable are drawn as plain text. Any other value is treated as a
        // price and drawn struck through.
        if ((getIntent().getExtras().getString("price").equals(getString(R.string.asset_free_label)))||
        		(getIntent().getExtras().getString("price").equals(getString(R.string.installed)))||
        		(getIntent().getExtras().getString("price").equals(getString(R.string.upgradable))))
        {
        	price.setText(getIntent().getExtras().getString("price"));
        	price.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        }
        else
        {
        	price.setText(getIntent().getExtras().getString("price"));
        	price.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        
        rating.setRating(getIntent().getExtras().getFloat("averagerating"));
        rating.setVisibility(View.VISIBLE);
        // The thumbnail first shows the bundled placeholder. The image loader then fetches the
        // icon URL, which is also stored as the view's tag.
        thumbnail.setTag(getIntent().getExtras().getString("iconurl"));
		MainApplication.getInstance().getImageLoader2().DisplayImage(getIntent().getExtras().getString("iconurl"), APKInfoPage.this, thumbnail);
	
        // The listener must be set before addTab so that selecting the first tab starts
        // getAboutInfo.
        getTabHost().setOnTabChangedListener(ontabchangelistner);
		// View-based tab indicators need API level 4, so older levels fall back to text labels.
		// Both paths use this activity as the content factory.
		if (Integer.valueOf(android.os.Build.VERSION.SDK)>3)
		{
			new MakeTab();
		}
		else
		{
	        String assetinfo = getString(R.string.asset_info);
	        String assetcomments = getString(R.string.asset_comments);
	
	        getTabHost().addTab(getTabHost().newTabSpec("tab1").setIndicator(assetinfo,null).setContent(this));
	        getTabHost().addTab(getTabHost().newTabSpec("tab2").setIndicator(assetcomments,null).setContent(this));
		}
        
		
        
    }
    
	/**
	 * Adds the two tabs with custom indicator views. Construction only posts the work to mHandler,
	 * so the tabs are added on the UI thread after onCreate returns.
	 */
	private class MakeTab
	{
		public MakeTab()
		{
			mHandler.post(new Runnable()
	        {
	    		public void run() 
	    		{
					TextView tab1 = (TextView)View.inflate(APKInfoPage.this,R.layout.info_tab_indicator, null);
					tab1.setText(R.string.asset_info);
					TextView tab2 = (TextView)View.inflate(APKInfoPage.this,R.layout.info_tab_indicator, null);
					tab2.setText(R.string.asset_comments);
		        				        
			        getTabHost().addTab(getTabHost().newTabSpec("tab1").setIndicator(tab1).setContent(APKInfoPage.this));
			        getTabHost().addTab(getTabHost().newTabSpec("tab2").setIndicator(tab2).setContent(APKInfoPage.this));
	    		}
	        });
		}
	}
	
	/**
	 * Builds a tab panel the first time the TabHost needs it. The info panel also gets a banner ad
	 * anchored at the bottom center, and an unknown tag yields null.
	 */
	public View createTabContent(final String tag) {
        if(tag.equals("tab1"))
        {
    		View v = View.inflate(this,R.layout.asset_info, null);
    		tab1panel = (FrameLayout)v;
            adwhirlLayout1 = (RelativeLayout)v.findViewById(R.id.adwhirlLayout5);
            adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            adView.loadAd(new AdRequest());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            adwhirlLayout1.addView(adView, layoutParams);
    		return (tab1panel);
        } else if(tag.equals("tab2") ){
    		tab2panel = (FrameLayout)View.inflate(this,R.layout.comments_activity, null);
        	return (tab2panel);
        }
        
        return (null);
    }
	
	/**
	 * Builds the description block from theapkinfos. The HTML body is description followed by
	 * description2, and a missing description2 adds nothing.
	 */
	private View buildDescription(){
	  	RelativeLayout description = (RelativeLayout)View.inflate(this,R.layout.asset_info_description, null);
	  	
	  	TextView descriptiontext = (TextView)description.findViewById(R.id.info_description);
	  	String descriptionstringhtml = (String)theapkinfos.get("description") + (String)(theapkinfos.get("description2")!=null?theapkinfos.get("description2"):"");
	  	descriptiontext.setText(Html.fromHtml(descriptionstringhtml));

	  	TextView versionsizetext = (TextView)description.findViewById(R.id.info_version_size);
        String versizetext = getString(R.string.info_version_size);
        // Placeholders are replaced by regex, which is why the pattern escapes them. For example,
        // a template holding %1$s and %2$s, with versionname 1.2 and filesize 3 MB, gets 1.2 and 3
        // MB in those places.
        versizetext = versizetext.replaceAll("\\%1\\$s", (String)theapkinfos.get("versionname"));
        versizetext = versizetext.replaceAll("\\%2\\$s", (String)theapkinfos.get("filesize"));
        versionsizetext.setText(versizetext);
        
		TextView totaldownloads= (TextView)description.findViewById(R.id.info_downloads_label);
        String downtext = getString(R.string.info_downloadcount_label);
        // downloadcount is stored as an Integer, so String.valueOf turns it into text before the
        // substitution.
        downtext = downtext.replaceAll("\\%1\\$s", String.valueOf(theapkinfos.get("downloadcount")));
        totaldownloads.setText(downtext);
		
		TextView totalrating= (TextView)description.findViewById(R.id.info_ratings_count_label);
		// String concatenation turns the Integer count into text, so a count of 42 gives 42
		// ratings.
		totalrating.setText((Integer)theapkinfos.get("totalrating")+" ratings");
		
	  	// Screenshot thumbnails appear only when haveimage is true. Otherwise scth1 and scth2 stay
	  	// null, and the click listener's null checks skip them.
	  	if ((Boolean)theapkinfos.get("haveimage"))
        {	
		  	LinearLayout protraitslayout = (LinearLayout)description.findViewById(R.id.info_screenshot_th_layout_portraits);
			scth1 = (FramedImageView)protraitslayout.findViewById(R.id.info_screenshot_th_1_p);
			scth2 = (FramedImageView)protraitslayout.findViewById(R.id.info_screenshot_th_2_p);
			
			scth1.setOnClickListener(onclicklistener);
			scth2.setOnClickListener(onclicklistener);
			scth1.setTag(theapkinfos.get("screenshot1url"));
        	MainApplication.getInstance().getImageLoader2().DisplayImage((String)theapkinfos.get("screenshot1url"), APKInfoPage.this, scth1);
	        scth2.setTag(theapkinfos.get("screenshot2url"));
        	MainApplication.getInstance().getImageLoader2().DisplayImage((String)theapkinfos.get("screenshot2url"), APKInfoPage.this, scth2);
			
			scth1.setVisibility(View.VISIBLE);
			scth2.setVisibility(View.VISIBLE);
	  	  	protraitslayout.setVisibility(View.VISIBLE);

		}	  	
	  	
  	 
	  	
	  	return description;
	}

	/**
	 * A single row whose label is what onitemclicklistener matches to start the developer search.
	 * The developer entry is not bound to any view, and the search reads the developer from the
	 * intent instead.
	 */
	private ListAdapter buildDeveloperLinks1()
	{
		ArrayList<TreeMap<String,String>> mylist = new ArrayList<TreeMap<String,String>>();
	    TreeMap<String,String> item1 = new TreeMap<String,String>(); 
	    item1.put("text1", getString(R.string.view_applications_label));
	    item1.put("developer", (String)theapkinfos.get("developer"));
	    mylist.add(item1);
		
		return new SimpleAdapter(this, mylist, R.layout.asset_info_simple_1_medium,new String[] {"text1","text2"}, new int[] {android.R.id.text1,android.R.id.text2});
	}
	
	/**
	 * A two-line row that shows the developer URL. AboutTask adds it only when that URL is
	 * non-empty.
	 */
	private ListAdapter buildDeveloperLinks2()
	{
		ArrayList<TreeMap<String,String>> mylist = new ArrayList<TreeMap<String,String>>();
	    TreeMap<String,String> item1 = new TreeMap<String,String>(); 
	    item1.put("text1", getString(R.string.view_website_label));
	    item1.put("text2", (String)theapkinfos.get("developer_url"));
	    mylist.add(item1);
		
		return new SimpleAdapter(this, mylist, R.layout.asset_info_simple_2_medium,new String[] {"text1","text2"}, new int[] {android.R.id.text1,android.R.id.text2});
	}
	
	/**
	 * The report-broken row. A click matches its title text and calls reportBroken, which reads
	 * the id from the intent rather than from this map.
	 */
	private ListAdapter buildMarketContent()
	{
		ArrayList<TreeMap<String,Object>> mylist = new ArrayList<TreeMap<String,Object>>();
	    TreeMap<String,Object> item1 = new TreeMap<String,Object>(); 
	    item1.put("text1", getString(R.string.flaggingbroken_title));
	    item1.put("text2", getString(R.string.flaggingbroken_description));
	    item1.put("id", getIntent().getExtras().getInt("id"));
	    mylist.add(item1);

		return new SimpleAdapter(this, mylist, R.layout.asset_info_simple_2_medium,new String[] {"text1","text2"}, new int[] {android.R.id.text1,android.R.id.text2});
	}
	
	/**
	 * A row linking to the market page. AboutTask adds it only when the developer is known and
	 * com.android.vending is installed.
	 */
	private ListAdapter buildMarketContent2()
	{
		ArrayList<TreeMap<String,String>> mylist = new ArrayList<TreeMap<String,String>>();
	    TreeMap<String,String> item1 = new TreeMap<String,String>(); 
	    item1.put("text1", getString(R.string.visitmarketpage));
	    item1.put("packagename", (String)theapkinfos.get("packagename"));
	    mylist.add(item1);

	    return new SimpleAdapter(this, mylist, R.layout.asset_info_simple_1_medium,new String[] {"text1","text2"}, new int[] {android.R.id.text1,android.R.id.text2});
	}
	
	/**
	 * Each call starts a new thread; the tab listener stops repeats only after a load has
	 * succeeded.
	 */
	private void getAboutInfo()
	{
		AboutTask btask = new AboutTask();
        btask.start();
	}

	/**
	 * Fetches the app details with findappbyid on a worker thread, fills theapkinfos and then
	 * posts the list construction to the UI thread. Any exception or an empty response leaves
	 * aboutinfoloaded false, and a networking error toast is posted instead.
	 */
	private class AboutTask extends Thread
	{
	    @Override
	    public void run() 
	    {
	    	try
	    	{
		        sfRequest request = sfClient.getInstance().createRequest();
		        request.setUrl(MainApplication.getInstance().PHONECONNECTION);
		        request.setMethod("NEWGET");
		        request.addParam("function", "findappbyid");
		        request.addParam("id", String.valueOf(getIntent().getExtras().getInt("id")));
		        // accessname may still be empty here if the account lookup has not finished yet.
		        request.addParam("email", accessname);
		        request.execute();
		        String returnstuff = request.getResult();
		        
	    		if ((returnstuff != null)&&(!(returnstuff.equals(""))))
	    		{
	    			// The map is replaced before parsing. If a required field is missing, the
	    			// JSONException leaves the map partly filled and aboutinfoloaded false.
	    			theapkinfos= new TreeMap<String,Object>();
		        	try {
		        		JSONObject currentjsonobject = new JSONObject(returnstuff); 
		        		theapkinfos.put("packagename", currentjsonobject.getString("packagename"));
			        	theapkinfos.put("programname", currentjsonobject.getString("programname"));
			        	theapkinfos.put("description", currentjsonobject.getString("description"));
			        	// description2 and developer_url are optional: a missing key stores null,
			        	// which buildDescription and the developer-link check both allow for.
			        	try
	            		{
			        		theapkinfos.put("description2", currentjsonobject.getString("description2"));
	            		} catch (Exception ex)
	            		{
	            			theapkinfos.put("description2", null);
	            		}
			        	try
	            		{
			        		theapkinfos.put("developer_url", currentjsonobject.getString("developer_url"));
	            		} catch (Exception ex)
	            		{
	            			theapkinfos.put("developer_url", null);
	            		}
			        	theapkinfos.put("downloadcount", currentjsonobject.getInt("downloadcount"));
			        	theapkinfos.put("totalrating", currentjsonobject.getInt("totalrating"));
			        	// The server's FREE value is mapped to the localized free label, which the
			        	// header and button logic compare against.
			        	theapkinfos.put("price", (currentjsonobject.getString("price").equals("FREE"))?getString(R.string.asset_free_label):currentjsonobject.getString("price"));
			        	// A JSON null for filesize or developer becomes an empty string, so the
			        	// later equals checks and string substitutions never receive null.
			        	theapkinfos.put("filesize", (currentjsonobject.isNull("filesize"))?"":currentjsonobject.getString("filesize"));
			        	theapkinfos.put("versionname", currentjsonobject.getString("versionname"));
			        	theapkinfos.put("versioncode", currentjsonobject.getInt("versioncode"));
			        	theapkinfos.put("developer", (currentjsonobject.isNull("developer"))?"":currentjsonobject.getString("developer"));
			        	theapkinfos.put("haveimage", currentjsonobject.getBoolean("haveimage"));
			        	// Ratings are narrowed to Float because the dialogs and updateRating cast
			        	// them to Float. A stored Double would make those casts fail.
			        	theapkinfos.put("averagerating", (float)currentjsonobject.getDouble("averagerating"));
			        	theapkinfos.put("myrating", (float)currentjsonobject.getDouble("myrating"));
			        	theapkinfos.put("myemail", currentjsonobject.getString("myemail"));
			        	theapkinfos.put("mycomment", currentjsonobject.getString("mycomment"));
			        	theapkinfos.put("screenshot1url", currentjsonobject.getString("screenshot1url"));
			        	theapkinfos.put("screenshot2url", currentjsonobject.getString("screenshot2url"));
			        	theapkinfos.put("id", currentjsonobject.getInt("id"));
			        	// Set only after every field has parsed, so the flag also means the map is
			        	// complete.
			        	aboutinfoloaded = true;
		        		
		        	} catch (JSONException e){}
	    		}	        	
	    	}
	    	catch (Exception ex)
	    	{
	
	    	}
	    	
	    	if (aboutinfoloaded)
	    	{
		    	mHandler.post(new Runnable()
		        {
		    		public void run() 
		    		{
		    			// Runs on the UI thread and needs tab1panel to exist already. That is the
		    			// case because the info load starts only once the info tab is shown.
		    			ListView info_section_list = (ListView)tab1panel.findViewById(R.id.info_section_list);
		    			info_section_list.setOnItemClickListener(onitemclicklistener);
		    			
				        TextView header_description;
				        TextView header_market_content;
				        TextView header_developer;
				        
		    			// The whole info list is one MergeAdapter, and the order of the additions
		    			// below is the on-screen order: review header, rate-it, post comment, my
		    			// comment, description, developer links and market content.
		    			MergeAdapter mergelist = new MergeAdapter();   
		    			
				        // The backing lists are created before updateRating(0) fills them. Case 0
				        // skips notifyDataSetChanged because the list has no adapter until
				        // setAdapter further down.
				        myreviewheader = new ArrayList<View>(1);
			  	  	  	editcommentdialoglist = new ArrayList<TreeMap<String,String>>();
			  	  	  	postcommentdialoglist = new ArrayList<TreeMap<String,String>>();
				        ratingdialoglist = new ArrayList<TreeMap<String,Object>>();
				  	  	updateRating(0);
				  	  	
				        mergelist.addViews(myreviewheader);
		        		
				        ratingdialog = new RatingDialog(APKInfoPage.this);
				  	    mergelist.addAdapter(buildRateIt());

				        commentdialog = new CommentDialog(APKInfoPage.this);

				  	    mergelist.addAdapter(buildPostAComment());
				  	    mergelist.addAdapter(buildMyComment());

			  	      
				        header_description = (TextView)View.inflate(APKInfoPage.this,R.layout.asset_info_section_header, null);
				        header_description.setText(R.string.info_description_title);
				        mergelist.addView(header_description);
				        mergelist.addView(buildDescription());
				        header_developer= (TextView)View.inflate(APKInfoPage.this,R.layout.asset_info_section_header, null);
				        header_developer.setText(R.string.developer_label);
				        mergelist.addView(header_developer);
				        mergelist.addAdapter(buildDeveloperLinks1());
	    		        // The website row is added only when developer_url is neither null nor
	    		        // empty.
	    		        if ((theapkinfos.get("developer_url")!=null)&&(!theapkinfos.get("developer_url").equals("")))
	    		        {
	    		        	mergelist.addAdapter(buildDeveloperLinks2());
	    		        }

    		        	header_market_content= (TextView)View.inflate(APKInfoPage.this,R.layout.asset_info_section_header, null);
    		        	header_market_content.setText(R.string.market_content_label);
    		        	mergelist.addView(header_market_content);

	    		        // The market-page row needs a known developer and an installed
	    		        // com.android.vending. A missing package throws NameNotFoundException,
	    		        // which leaves versioncode at -1.
	    		        if ((theapkinfos.get("developer")!=null)&&(!theapkinfos.get("developer").equals("")))
	    		        { 
	    		        	PackageInfo pInfo = null;
		    				int versioncode = -1;
		    				try {
		    				     pInfo = getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
		    					 versioncode = pInfo.versionCode;	
		    				} catch (PackageManager.NameNotFoundException e) {
		    					
		    				}
		    				if (versioncode != -1)
		    				{
		    					mergelist.addAdapter(buildMarketContent2());
		    				}
	    		        }  
			        	// The report-broken row is always added last.
			        	mergelist.addAdapter(buildMarketContent());
			        	
		    			info_section_list.setAdapter(mergelist);

			            // The loading indicator is hidden and the list container shown only once
			            // the adapter is in place.
			            tab1panel.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);  
			            tab1panel.findViewById(R.id.info_section_list_container).setVisibility(View.VISIBLE);  

				        Button uninstallbutton = (Button)tab1panel.findViewById(R.id.uninstallbutton);
				        Button updatebutton = (Button)tab1panel.findViewById(R.id.updatebutton);
				        Button installbutton = (Button)tab1panel.findViewById(R.id.installbutton);
				        Button launchbutton = (Button)tab1panel.findViewById(R.id.launchbutton);
				        Button canceldownloadbutton = (Button)tab1panel.findViewById(R.id.canceldownloadbutton);
				        // Button listeners are attached only once the details exist.
				        // setButtonViews then picks which of the buttons are visible.
				        uninstallbutton.setOnClickListener(onclicklistener);
				        updatebutton.setOnClickListener(onclicklistener);
				        installbutton.setOnClickListener(onclicklistener);
				        launchbutton.setOnClickListener(onclicklistener);
				        canceldownloadbutton.setOnClickListener(onclicklistener);
					    

				        setButtonViews();
		    		}
		    	});	
	    	}
	    	else
	    	{
		    	mHandler.post(new Runnable()
		        {
		    		public void run() 
		    		{
		    			Toast.makeText(APKInfoPage.this, getString(R.string.networking_error), 10000).show();
		    		}
		    	});
	    	}
	    }
	}

	private void getAllComments()
	{
        CommentsTask atask = new CommentsTask();
        atask.start();
	}
	
	/**
	 * Fetches comments with getcomments and shows the loading indicator while working. It always
	 * installs an adapter afterwards, over an empty list if nothing parsed.
	 */
	private class CommentsTask extends Thread
	{
		
			/**
			 * Filled on this worker thread and handed to the adapter only in the final post, after
			 * the parsing loop has finished.
			 */
			private ArrayList<Map<String, Object>> mycomments = new ArrayList<Map<String, Object>>();   
		
		    public void run() 
		    {
		    	mHandler.post(new Runnable()
		        {
		    		public void run() 
		    		{
		    			LinearLayout fullscreen_loading_indicator = (LinearLayout)tab2panel.findViewById(R.id.fullscreen_loading_indicator);
		        		fullscreen_loading_indicator.setVisibility(View.VISIBLE);
		    		}
		    	});	
		    		
		    	try
		    	{
			        sfRequest request = sfClient.getInstance().createRequest();
			        request.setUrl(MainApplication.getInstance().PHONECONNECTION);
			        request.setMethod("NEWGET");
			        request.addParam("function", "getcomments");
			        request.addParam("id", String.valueOf(getIntent().getExtras().getInt("id")));
			        request.execute();
			        String returnstuff = request.getResult();
			        
		    		if ((returnstuff != null)&&(!(returnstuff.equals(""))))
		    		{
			        	try {
			        		JSONArray myjsonarray = new JSONArray(returnstuff);
			        		for (int i=0;i<myjsonarray.length();i++)
			        		{
			        			TreeMap<String,Object> singlecomment = new TreeMap<String,Object>();
			        			JSONObject currentjsonobject = myjsonarray.getJSONObject(i);
			        			singlecomment.put("username", currentjsonobject.getString("username"));
			        			singlecomment.put("date", currentjsonobject.getString("date"));
			        			singlecomment.put("rating", (float)currentjsonobject.getDouble("rating"));
			        			singlecomment.put("comment", currentjsonobject.getString("comment"));
			        			singlecomment.put("icontype", currentjsonobject.getInt("icontype"));
			         			mycomments.add(singlecomment);
			        		}
			        	} catch (JSONException e){}
			        	// Set whenever a non-empty response arrived, even if parsing stopped
			        	// early. Comments parsed before the error stay in the list, and the tab
			        	// does not fetch again.
			        	commentsloaded = true;
		    			
		    		}	        	
		    	}
		    	catch (Exception ex)
		    	{

		    	}		    	

		    	mHandler.post(new Runnable()
		        {
		    		public void run() 
		    		{
        		        // Runs even after a failed or empty fetch, so the list always gets an
        		        // adapter and the indicator is always hidden.
        		        ListView list_view = (ListView)tab2panel.findViewById(R.id.list_view);
                        list_view.setAdapter(new ListCommentsAdapter(APKInfoPage.this,mycomments,R.layout.comment_list_item,
								new String[] { "username", "date","comment" },
								new int[] { R.id.author, R.id.time, R.id.comment_body}
								));
        		        LinearLayout fullscreen_loading_indicator = (LinearLayout)tab2panel.findViewById(R.id.fullscreen_loading_indicator);
        		        fullscreen_loading_indicator.setVisibility(View.GONE);
		    		}
		    	});
		    }
    	
	}
	
	/**
	 * These adapters wrap the shared lists that updateRating fills. An empty list contributes no
	 * rows, which is how a review row is hidden.
	 */
	private ListAdapter buildMyComment()
	{
		return new SimpleAdapter(this, editcommentdialoglist, R.layout.asset_info_simple_2_medium,new String[] {"text1","text2"}, new int[] {android.R.id.text1,android.R.id.text2});
	}
	
	private ListAdapter buildPostAComment()
	{
		return new SimpleAdapter(this, postcommentdialoglist, R.layout.asset_info_simple_1_medium,new String[] {"text1","text2"}, new int[] {android.R.id.text1,android.R.id.text2});
	}
	
	
	/**
	 * ListMyRatingAdapter receives the whole rating map, including myrating, though only text1 is
	 * named in the binding.
	 */
	private ListAdapter buildRateIt()
	{
		return new ListMyRatingAdapter(this, ratingdialoglist, R.layout.asset_info_my_review,new String[] { "text1" }, new int[] { R.id.info_my_rating_label });
	}

	/**
	 * Rebuilds the my-review rows from the status, the account and theapkinfos, and thecase
	 * chooses the follow-up. Case 0 only rebuilds, case 1 also refreshes the list, and case 2 also
	 * sends the rating and comment to the server. It does nothing until AboutTask's UI step
	 * creates the lists, so an early account callback has no effect.
	 */
	private void updateRating(int thecase)
	{
		if((ratingdialoglist!=null)&&(postcommentdialoglist!=null)&&(editcommentdialoglist!=null)&&(myreviewheader!=null))
		{
			ratingdialoglist.clear();
			postcommentdialoglist.clear();
			editcommentdialoglist.clear();
			myreviewheader.clear();
			
	        // Every review row requires an installed or upgradable status and a non-empty account
	        // name. For example, an app that is not installed shows none of these rows.
	        if ((((getIntent().getExtras().getString("price").equals(getString(R.string.installed)))||
	        			(getIntent().getExtras().getString("price").equals(getString(R.string.upgradable)))))&&(!accessname.equals("")))
	        {
		        TextView header_myreview = (TextView)View.inflate(APKInfoPage.this,R.layout.asset_info_section_header, null);
		        header_myreview.setText(R.string.info_my_review);
		        myreviewheader.add(header_myreview);
	        }

	        
	        if ((((getIntent().getExtras().getString("price").equals(getString(R.string.installed)))||
		        	(getIntent().getExtras().getString("price").equals(getString(R.string.upgradable)))))&&(!accessname.equals("")))
	        {
	          	TreeMap<String,Object> item1 = new TreeMap<String,Object>();	      	          
	      		float therating = (Float)theapkinfos.get("myrating");
	      		item1.put("myrating", therating);
	      	    // A myrating of 0 means unrated, so the row invites the user to rate. Any other
	      	    // value shows the my-rating label.
	      	    if (therating==0)
	      		{
	      	    	item1.put("text1", getString(R.string.info_rate_it));
	      		}
	      	    else
	      		{
	      	    	item1.put("text1", getString(R.string.info_my_rating));
	      		}
	      	    ratingdialoglist.add(item1);	      
	      	  
	        }
	      	    
	      	    
	      	 
	        // Post-comment appears only when there is a rating but no comment. Once a comment
	        // exists, the two-line edit row below replaces it, and with neither a rating nor a
	        // comment no comment row shows.
	        if ((((getIntent().getExtras().getString("price").equals(getString(R.string.installed)))||
	    				(getIntent().getExtras().getString("price").equals(getString(R.string.upgradable)))))&&(!accessname.equals(""))&&((theapkinfos.get("mycomment").equals("")))&&(((Float)theapkinfos.get("myrating")).floatValue()!=0.0))
	        {
		  	    TreeMap<String,String> item1 = new TreeMap<String,String>();
		  	    
		  	    item1.put("text1", getString(R.string.info_post_comment));

		  	    postcommentdialoglist.add(item1);
	        }
	        if ((((getIntent().getExtras().getString("price").equals(getString(R.string.installed)))||
	    	        	  (getIntent().getExtras().getString("price").equals(getString(R.string.upgradable)))))&&(!accessname.equals(""))&&((!theapkinfos.get("mycomment").equals(""))))
	        {
		  	    TreeMap<String,String> item1 = new TreeMap<String,String>();
		  	    
		  	    item1.put("text1", getString(R.string.info_my_comment));
		  	    item1.put("text2", (String)theapkinfos.get("mycomment"));

		  	    editcommentdialoglist.add(item1);
	        }
	        // The server update runs on its own thread and reads theapkinfos there, after the
	        // dialog has already stored the new value.
	        if (thecase==2)
	        {
	        	updateRatingComment();
	        }
	        // The list already holds the MergeAdapter in cases 1 and 2. The lists are non-null
	        // only after AboutTask's UI step, which calls setAdapter within the same UI-thread
	        // run.
	        if ((thecase==1)||(thecase==2))
	        {
	        	ListView info_section_list = (ListView)tab1panel.findViewById(R.id.info_section_list);
	        	((MergeAdapter)info_section_list.getAdapter()).notifyDataSetChanged();
	        }
		}

	}


	private void updateRatingComment()
	{
		new UpdateRatingCommentTask().start();
	}

	/**
	 * Sends updaterating with the current rating and comment, and the response is never read. The
	 * rating is a Float, so a rating of 4 is sent as 4.0.
	 */
	private class UpdateRatingCommentTask extends Thread
	{
        @Override
	    public void run() 
	    {
	        sfRequest request = sfClient.getInstance().createRequest();
	        request.setUrl(MainApplication.getInstance().PHONECONNECTION);
	        request.setMethod("NEWGET");
	        request.addParam("function", "updaterating");
	        request.addParam("appid", String.valueOf(getIntent().getExtras().getInt("id")));
	        request.addParam("email", accessname);
	        request.addParam("rating", String.valueOf(theapkinfos.get("myrating")));
	        request.addParam("comment", String.valueOf(theapkinfos.get("mycomment")));
	        request.execute();
	    }
	  	        

	}
	

	
	private void reportBroken()
	{
		new BrokenReportTask().start();
	}
	
	/**
	 * Shows the submitted toast before sending, so it appears whatever the request's outcome; the
	 * response is ignored.
	 */
	private class BrokenReportTask extends Thread
	{
		@Override
	    public void run() 
	    {
			mHandler.post(new Runnable()
	        {
	    		public void run() 
	    		{
				        Toast toast = Toast.makeText(getApplicationContext(), R.string.flaggingbroken_submitted, 10);
				        toast.show();
	    		}
	    	});	
	        sfRequest request = sfClient.getInstance().createRequest();
	        request.setUrl(MainApplication.getInstance().PHONECONNECTION);
	        request.setMethod("NEWGET");
	        request.addParam("function", "reportbroken");
	        request.addParam("id", String.valueOf(getIntent().getExtras().getInt("id")));
	        request.execute();
	        
	    }	        
	}

	 //  removeApk() is used to uninstall the application
	private void removeApk() {
		//Start the uninstallaction from the Package URI
		Uri uri = Uri.fromParts("package", (String)theapkinfos.get("packagename"), null);
		// ACTION_DELETE with a package URI hands removal to the system, which asks the user to
		// confirm the uninstall.
		Intent intent = new Intent(Intent.ACTION_DELETE,uri);
		startActivity(intent);
		
	}
	

    /**
     * On returns after the info load, recomputes the status by comparing the installed version
     * code with the server's versioncode, for example after an install or uninstall elsewhere. It
     * then refreshes the header, the buttons and the review rows. The first resume after onCreate
     * finds theapkinfos null and skips all of this.
     */
    @Override
	public void onResume()
	{
    	if (theapkinfos!=null)
    	{
			LinearLayout assetheaderlayout = (LinearLayout)findViewById(R.id.asset_snippet_layout);
			TextView price = (TextView)assetheaderlayout.findViewById(R.id.price);

        	PackageInfo pInfo = null;
        	int versioncode = -1;
        	try {
        	     pInfo = getPackageManager().getPackageInfo((String)theapkinfos.get("packagename"), PackageManager.GET_META_DATA);
        		 versioncode = pInfo.versionCode;		
        	} catch (PackageManager.NameNotFoundException e) {
        		
        	}
        	if (versioncode != -1)
        	{
        		if (versioncode>=(Integer)theapkinfos.get("versioncode"))
        		{
        			// The status is written into the intent extras because setButtonViews,
        			// updateRating and the header checks all read it from there.
        			getIntent().putExtra("price", getString(R.string.installed));
        		}
        		else
        		{
        			getIntent().putExtra("price", getString(R.string.upgradable));
        		}	
        	}
        	else
        	{
        		getIntent().putExtra("price", getIntent().getExtras().getString("realprice"));
        	}
        			
	        if ((getIntent().getExtras().getString("price").equals(getString(R.string.asset_free_label)))||
	        		(getIntent().getExtras().getString("price").equals(getString(R.string.installed)))||
	        		(getIntent().getExtras().getString("price").equals(getString(R.string.upgradable))))
	        {
	        	price.setText(getIntent().getExtras().getString("price"));
	        	price.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
	        }
	        else
	        {
	        	price.setText(getIntent().getExtras().getString("price"));
	        	price.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
	        }
	        	
			setButtonViews();
			
			updateRating(1);
    	}
		super.onResume();
	}


    /**
     * Chooses the action buttons from the status extra and the download state. Installed takes
     * precedence over a running download, a running download shows only cancel, upgradable comes
     * next, and anything else shows install. The spacers are visible exactly in the two
     * single-button states.
     */
    public void setButtonViews()
    {
	    Button uninstallbutton = (Button)tab1panel.findViewById(R.id.uninstallbutton);
	    Button updatebutton = (Button)tab1panel.findViewById(R.id.updatebutton);
	    Button installbutton= (Button)tab1panel.findViewById(R.id.installbutton);
	    Button launchbutton= (Button)tab1panel.findViewById(R.id.launchbutton);
	    Button canceldownloadbutton = (Button)tab1panel.findViewById(R.id.canceldownloadbutton);	    		
        
        Boolean canceltobedisplayed = false;
        // Any failure while querying the download state is printed and treated as no download
        // running.
        try
        {
            if (MainApplication.getInstance().getDownloadAPI().getDownloadLinker().downloadIsRunning(getIntent().getExtras().getInt("id")))
            {
            	canceltobedisplayed = true;
            }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
      	if (getIntent().getExtras().getString("price").equals(getString(R.string.installed)))
      	{
		    tab1panel.findViewById(R.id.buttons_spacer_left).setVisibility(View.GONE);
        	//UpdateButton Hide
        	updatebutton.setVisibility(View.GONE);
    		// Launch Button show
        	launchbutton.setVisibility(View.VISIBLE);
    		//Uninstall Button show
        	uninstallbutton.setVisibility(View.VISIBLE);
        	//Install Button Hide
        	installbutton.setVisibility(View.GONE);
        	// Cancel Dowload Hide
        	canceldownloadbutton.setVisibility(View.GONE);
		    tab1panel.findViewById(R.id.buttons_spacer_right).setVisibility(View.GONE);        
        }   	
      	else if (canceltobedisplayed)
        {
		    tab1panel.findViewById(R.id.buttons_spacer_left).setVisibility(View.VISIBLE);
        	//UpdateButton Hide
        	updatebutton.setVisibility(View.GONE);
        	//LaunchButton Hidden
        	launchbutton.setVisibility(View.GONE);
        	//UninstallButton Hide
        	uninstallbutton.setVisibility(View.GONE);
      		// Install Button Hide
        	installbutton.setVisibility(View.GONE);
        	// Cancel Dowload Show        	
        	canceldownloadbutton.setVisibility(View.VISIBLE);
		    tab1panel.findViewById(R.id.buttons_spacer_right).setVisibility(View.VISIBLE);
        }
      	else if (getIntent().getExtras().getString("price").equals(getString(R.string.upgradable)))
      	{
		    tab1panel.findViewById(R.id.buttons_spacer_left).setVisibility(View.GONE);
        	//UpdateButton show
        	updatebutton.setVisibility(View.VISIBLE);
        	//LaunchButton Hidden
        	launchbutton.setVisibility(View.GONE);
        	//UninstallButton show
        	uninstallbutton.setVisibility(View.VISIBLE);
      		// Install Button Hide
        	installbutton.setVisibility(View.GONE);
        	// Cancel Dowload Hide
        	canceldownloadbutton.setVisibility(View.GONE);	
		    tab1panel.findViewById(R.id.buttons_spacer_right).setVisibility(View.GONE);
      	}
      	else
      	{
		    tab1panel.findViewById(R.id.buttons_spacer_left).setVisibility(View.VISIBLE);
        	//UpdateButton Hide
        	updatebutton.setVisibility(View.GONE);
        	//LaunchButton Hidden
        	launchbutton.setVisibility(View.GONE);
        	//UninstallButton Hide
        	uninstallbutton.setVisibility(View.GONE);
      		// Install Button Show
        	installbutton.setVisibility(View.VISIBLE);
        	// Cancel Dowload Hide
        	canceldownloadbutton.setVisibility(View.GONE);
		    tab1panel.findViewById(R.id.buttons_spacer_right).setVisibility(View.VISIBLE);
      	}
    }
    
	/**
	 * Identifies the clicked view by identity, comparing it with the buttons in tab1panel and with
	 * the screenshot views.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener() { 
        public void onClick(View v) {

            // Install and update both queue a download built from the intent extras. A null at any
            // step of the chain is only printed, and the toast and button refresh still happen.
            if ((v == tab1panel.findViewById(R.id.installbutton))||(v == tab1panel.findViewById(R.id.updatebutton)))
            {
            	try
                {
            		Intent intent = getIntent();
            		if (intent != null)
            		{ 
                         Bundle extras = intent.getExtras(); 
                         if (extras != null) 
                         {                 
                        	 MainApplication Main = MainApplication.getInstance();  
                        	 if (Main!=null)
                        	 {  
                             	DownloadApi downloadApi = Main.getDownloadAPI(); 
                                 if (downloadApi != null) 
                                 {   
                                	 DownloadLinker downloadLinker = downloadApi.getDownloadLinker(); 
                                     if (downloadLinker != null) 
                                     { 
                                    	downloadLinker.makeDownloadTask(extras.getInt("id"), extras.getString("packagename"), extras.getString("programname"), extras.getString("realprice"), extras.getString("price"), extras.getString("developer"), extras.getInt("versioncode"), extras.getFloat("averagerating"),extras.getString("iconurl"));
                                     } 
                                     else 
                                     { 
                                          System.out.println("Null DownloadLinker"); 
                                     } 
                                 } 
                                 else 
                                 { 
                                     System.out.println("Null DownloadApi"); 
                                 } 
                             } 
                             else 
                             { 
                                 System.out.println("Null Main"); 
                             }   
                         } 
                         else 
                         { 
                             System.out.println("Null Extras"); 
                         } 
            		} 
                    else 
                    { 
                       System.out.println("Null Intent");
                    } 
            		
        			Toast toast = Toast.makeText(APKInfoPage.this, R.string.asset_browser_download_initiated, 10);
        			toast.show();
        			// Refreshing right away lets the cancel button appear if the linker already
        			// reports the download as running.
        			setButtonViews();
                }
                catch(Exception ex)
                {
                	ex.printStackTrace();
                }
            }
            else if(v == tab1panel.findViewById(R.id.uninstallbutton))
            {
            	removeApk();
            }
        	else if(v == tab1panel.findViewById(R.id.canceldownloadbutton))
        	{
        		try
        		{
        			// A null task means nothing is running, and the buttons are refreshed either
        			// way.
        			DownloadTask downloadtask = MainApplication.getInstance().getDownloadAPI().getDownloadLinker().getDownloadTask(getIntent().getExtras().getInt("id"));
        			if (downloadtask!=null)
        			{
        				downloadtask.cancelDownloading();
        			}
        			setButtonViews();
        		}
        		catch(Exception ex)
        		{
        				ex.printStackTrace();
        		}
        	}
        	else if(v == tab1panel.findViewById(R.id.launchbutton))
        	{
        		try
        		{
					// The first attempt launches the package's first declared activity. Any
					// exception, including a null activities array or a missing package, falls
					// through to the search below.
					PackageInfo pInfo = getPackageManager().getPackageInfo(getIntent().getExtras().getString("packagename"), PackageManager.GET_ACTIVITIES);
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    i.setComponent(new ComponentName(getIntent().getExtras().getString("packagename"), pInfo.activities[0].name));
                    startActivity(i);
        		}
        		catch(Exception ex2)
        		{
        			// The fallback scans launcher activities, sorted by display name, for the
        			// first one in this package, and setting i to the list size ends the loop. If
        			// nothing matches, nothing is launched.
        			System.out.println("Had to search long for app");
        			final PackageManager pm = getPackageManager();
        			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        			List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
        			Collections.sort(appList, new ResolveInfo.DisplayNameComparator(pm));
        			int whereappis = -1;
        			for (int i=0;i<appList.size();i++)
        			{
        				if (appList.get(i).activityInfo.applicationInfo.packageName.equals(getIntent().getExtras().getString("packagename")))
        				{
        					whereappis = i;
        					i=appList.size();
        				}
        			}
        			if (whereappis >= 0)
        			{
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    i.setComponent(new ComponentName(getIntent().getExtras().getString("packagename"), appList.get(whereappis).activityInfo.name));
                    startActivity(i);
        			}
        		}
        	}
        	else if ((scth1!=null)&&(v==scth1))
        	{
        		// The gallery receives both URLs and the index of the tapped screenshot, which is
        		// 0 here and 1 for the second screenshot.
        		Intent myIntent = new Intent(APKInfoPage.this, FullImageGalleryPage.class); 
        		myIntent.putExtra("screenshot1url", (String)theapkinfos.get("screenshot1url"));
        		myIntent.putExtra("screenshot2url", (String)theapkinfos.get("screenshot2url"));
        		myIntent.putExtra("screenshot", 0);
        		startActivity(myIntent);
        	}
         	else if ((scth2!=null)&&(v==scth2))
        	{
        		Intent myIntent = new Intent(APKInfoPage.this, FullImageGalleryPage.class); 
        		myIntent.putExtra("screenshot1url", (String)theapkinfos.get("screenshot1url"));
        		myIntent.putExtra("screenshot2url", (String)theapkinfos.get("screenshot2url"));
        		myIntent.putExtra("screenshot", 1);
        		startActivity(myIntent);
        	}

        }
    }; 
    
    
    /**
     * Returns true for every item, including ones that match none of the branches.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      if(item.equals(searchitem))
      {
    	  onSearchRequested();
      }
      else if(item.equals(downloadsitem))
      {
        Intent myIntent = new Intent(this, com.android.BlackMarketApp.DownloadsPage.class); 
        startActivity(myIntent);
      }
      else if(item.equals(applanetnetitem))
      {
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(android.net.Uri.parse("http://www.storefront.example/"));
          startActivity(i);
      }
      else if(item.equals(homeitem))
      {
          // CLEAR_TOP brings back an existing instance of the home activity and clears the
          // activities above it; NotLauncher is passed as true.
          Intent myIntent = new Intent(this, com.android.BlackMarketApp.BlackMarketApp.class);
          myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          myIntent.putExtra("NotLauncher", true);
          startActivity(myIntent);	
      }
      return true;
    }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      searchitem = menu.add(R.string.search);
      searchitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_search)));

      downloadsitem = menu.add(R.string.my_downloads_short_title); 
      downloadsitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_my_downloads)));
      
      applanetnetitem = menu.add("Storefront.example"); 
      applanetnetitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.applanet_launcher)));

      homeitem = menu.add(R.string.home); 
      homeitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_home)));
      return true;
    }
    
    /**
     * Looks up Google accounts on a thread started by the constructor, stores the first account
     * name in accessname and notifies this activity. The observer is registered inside run, before
     * the notification. With no accounts, accessname stays empty but observers are still notified.
     */
    private class GetAccountsTask extends Observable implements Runnable {

   	    public GetAccountsTask() {
   	        Thread thread = new Thread(this);
   	        thread.start();
   	    }

   	    public void run() {

   	        addObserver(APKInfoPage.this);
   	        
   	        AccountManager accountManager = AccountManager.get(getApplicationContext());
   	        Account[] accounts = accountManager.getAccountsByType("com.google");
   	        if  (accounts.length > 0)
   	        {
   	            accessname = accounts[0].name;
   	        }
   	        setChanged();
   	        notifyObservers();

   	    }

   	}
    
    
    /**
     * Posting defers the check to the UI thread, where it runs only after onCreate has assigned
     * theaccounttask. The identity comparison therefore holds even if the lookup finished first.
     * updateRating(1) then re-evaluates the review rows with the account name.
     */
    @Override
	public void update(final Observable observable, Object data) {
    	mHandler.post(new Runnable() {
    		public void run() {
    			if (observable == theaccounttask) {
    				System.out.println("APKInfoPage theaccounttask did an observer");
    				updateRating(1);
    			}
    		}
    	});
    }
    
    // CommentDialog delcalration
    class CommentDialog extends android.app.AlertDialog{
      
        private EditText edittext;

        /**
         * OK with non-blank text stores the trimmed comment and calls updateRating(2), which
         * redraws the rows and sends the comment. Blank input and cancel change nothing.
         */
        private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	switch (which) 
            	{
            		case DialogInterface.BUTTON1:
            		{ 
            			if (!(edittext.getText().toString().trim().equals("")))
            			{
            		 		 theapkinfos.put("mycomment", edittext.getText().toString().trim());
            		 		updateRating(2);
            			}
            		}
            	}
            }
        };
    	/**
    	 * Prefills the box with the current comment. The dialog is built once per info load, so
    	 * reopening it shows whatever the box last held.
    	 */
    	public CommentDialog(Context context) {
    		super(context);
            
            FrameLayout localView = (FrameLayout)View.inflate(APKInfoPage.this,R.layout.write_review, null);
            edittext = (EditText)localView.findViewById(R.id.comment_box);
            edittext.setText((String)theapkinfos.get("mycomment"));
            setIcon(R.drawable.ic_dialog_rate);
            setTitle(R.string.post_comment);
            setView(localView);
        	setButton(getString(R.string.ok), listener);
            setButton2(getString(R.string.cancel), listener);

    	}
    	
    	/**
    	 * Restores the box from theapkinfos, not from the saved bundle.
    	 */
    	@Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            
            edittext.setText((String)theapkinfos.get("mycomment"));
        }

    	@Override
        protected void onStart()
        {     
    		super.onStart();

        }          

    }

    // RatingDialog delcalration

    class RatingDialog extends android.app.AlertDialog{
      
        /**
         * The last confirmed rating, which cancel and a zero confirmation return to.
         */
        private float startrating = 0;
        /**
         * Every change on the bar is written straight into theapkinfos, so myrating holds the
         * unconfirmed value while the dialog is open.
         */
        private RatingBar.OnRatingBarChangeListener onratingbarchangelistener = new RatingBar.OnRatingBarChangeListener() 
        {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
		 				theapkinfos.put("myrating", rating);
		 				setRatingText();
			}
        	
        };
        /**
         * OK with a non-zero rating confirms it and calls updateRating(2), while OK with zero
         * restores the previous rating. Cancel resets the bar, and the bar's change listener
         * writes that value back. For example, confirmed 3, dragged to 5, then cancel gives
         * setRating(3) and myrating 3 again.
         */
        private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	switch (which)
            	{
            		case DialogInterface.BUTTON1:
            		{ 
            			if ((Float)theapkinfos.get("myrating")!=0)
            			{
            				startrating = (Float)theapkinfos.get("myrating");
                			updateRating(2);    				
            			}
            			else
            			{
            				theapkinfos.put("myrating", startrating);
            			}
            		}
            		break;
            		case DialogInterface.BUTTON2:
            			((RatingBar)findViewById(R.id.rating_setter)).setRating(startrating);
            		
            	}

            }
        };
        TextView rating_description;

    	/**
    	 * The bar starts at the current myrating, and the listener is attached only after
    	 * setRating, so the initial value does not pass through the listener.
    	 */
    	public RatingDialog(Context context) {
    		super(context);
            LinearLayout localView = (LinearLayout)View.inflate(APKInfoPage.this,R.layout.set_rating, null);
            RatingBar ratingbar = (RatingBar)localView.findViewById(R.id.rating_setter);
            rating_description = (TextView)localView.findViewById(R.id.rating_description);
            setIcon(R.drawable.ic_dialog_rate);
            setTitle(R.string.rate_it);
            setView(localView);
        	setButton(getString(R.string.ok), listener);
            setButton2(getString(R.string.cancel), listener);
            startrating = (Float)theapkinfos.get("myrating");
            if (ratingbar != null)
            {
            	ratingbar.setRating((Float)theapkinfos.get("myrating"));
            	ratingbar.setOnRatingBarChangeListener(onratingbarchangelistener );
            }
            setRatingText();
            
    	}
    	
		/**
		 * Matches only the whole values 0 to 5 exactly. Any other value, such as 3.5, leaves the
		 * previous text in place.
		 */
		private void setRatingText() {
			if (rating_description != null)
			{
			    if ((Float)theapkinfos.get("myrating")==0.0)
			  	{
			      	rating_description.setText(R.string.unrated);
			  	}
			    else if ((Float)theapkinfos.get("myrating")==1)
			  	{
			    	rating_description.setText(R.string.poor);
			  	}
			    else if ((Float)theapkinfos.get("myrating")==2)
			  	{
			    	rating_description.setText(R.string.below_average);
			  	}
			    else if ((Float)theapkinfos.get("myrating")==3)
			  	{
			    	rating_description.setText(R.string.average);
			  	}
			    else if ((Float)theapkinfos.get("myrating")==4)
			  	{
			    	rating_description.setText(R.string.above_average);
			  	}
			    else if ((Float)theapkinfos.get("myrating")==5)
			  	{
			    	rating_description.setText(R.string.excellent);
			  	}
			}
		}
    	
    	/**
    	 * Takes startrating from the current value in the map.
    	 */
    	@Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            
            startrating = (Float)theapkinfos.get("myrating");
        }

    	@Override
        protected void onStart()
        {     
    		super.onStart();

        }          

    }
   
}
