/*
 * Sets up app-wide state at start: picks a market server URL, creates two image loaders, and
 * starts and binds the download queue service, exposing these through a static singleton. Before
 * anything else, onCreate blocks in a 100 ms polling loop while four ConnectionTest threads each
 * request one candidate URL. The first candidate, in order 1 to 4, whose body is the expected
 * marker becomes PHONECONNECTION; if all finish without success, the first candidate is used.
 * downloadapi stays null until the binding callback arrives, and onTerminate unbinds and stops the
 * service only when no download tasks remain.
 */
package com.android.BlackMarketApp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.BlackMarketApp.loaders.ImageLoader;
import com.android.BlackMarketApp.services.DownloadApi;
import com.android.BlackMarketApp.services.DownloadQueue;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class MainApplication extends Application {
	
    /**
     * Set only after the connection search in onCreate finishes, so getInstance returns null
     * before that.
     */
    private static MainApplication singleton;

    public static MainApplication getInstance() {
        return singleton;
    }

    /**
     * Created with flags true and false respectively; onTerminate clears both caches.
     */
    private ImageLoader imageloader, imageloader2;
    private DownloadApi downloadapi;
    private Intent backgroundservice;

    /**
     * PHONECONNECTION is the chosen server; it keeps this initial value only until onCreate
     * assigns one of the four candidates.
     */
    public String PHONECONNECTION = "http://203.0.113.10:4000/blackmarket/blackmarket/theconnection";
    public String PHONECONNECTION1 = "http://203.0.113.10:4000/blackmarket/blackmarket/theconnection";
    public String PHONECONNECTION2 = "http://203.0.113.10:4000/blackmarket/blackmarket/theconnection";
    public String PHONECONNECTION3 = "http://203.0.113.10:4000/blackmarket/blackmarket/theconnection";
    public String PHONECONNECTION4 = "http://203.0.113.10:4000/blackmarket/blackmarket/theconnection";
    /**
     * Set once the search loop has chosen a URL; ConnectionTest declares its own field of the same
     * name, which shadows this one inside it.
     */
    private boolean foundconnection = false;
    
    /**
     * Starts the service on every call so it keeps running while in use; the result is null until
     * onServiceConnected has run.
     */
    public DownloadApi getDownloadAPI(){
    	startService(backgroundservice);
    	return downloadapi;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder m) {
            System.out.println("Bound Service");
            // Wraps the binder in the AIDL proxy; a disconnection leaves the old proxy in this
            // field.
            downloadapi = DownloadApi.Stub.asInterface(m);
        }
        
        public void onServiceDisconnected(ComponentName className){
        }
    };

    @Override
    public void onCreate() {
    	
        // A run may point all four candidates at another market server: -Dmarket.server=URL
        String server = System.getProperty("market.server");
        if(server != null){
        	// The loop always ends by assigning one of the four candidates, so the override also
        	// becomes PHONECONNECTION.
        	PHONECONNECTION1 = PHONECONNECTION2 = PHONECONNECTION3 = PHONECONNECTION4 = server;
        }
        ConnectionTest c1 = new ConnectionTest(PHONECONNECTION1);
        ConnectionTest c2 = new ConnectionTest(PHONECONNECTION2);
        ConnectionTest c3 = new ConnectionTest(PHONECONNECTION3);
        ConnectionTest c4 = new ConnectionTest(PHONECONNECTION4);
        
        int trytime = 0;
        // The threads start only on the first pass; later passes just poll. Candidates are checked
        // in order 1 to 4 within a pass, so if 2 and 3 both succeed before the same poll, 2 wins.
        while(!foundconnection){
	        if(trytime==0){
		        c1.start();
		        c2.start();
		        c3.start();
		        c4.start();
	        }
	        if(!foundconnection && c1.getFoundConnection()){
	        	PHONECONNECTION = PHONECONNECTION1;
	        	foundconnection = true;
	        }
	        if(!foundconnection && c2.getFoundConnection()){
	        	PHONECONNECTION = PHONECONNECTION2;
	        	foundconnection = true;
	        }
	        if(!foundconnection && c3.getFoundConnection()){
	        	PHONECONNECTION = PHONECONNECTION3;
	        	foundconnection = true;
	        }
	        if(!foundconnection && c4.getFoundConnection()){
	        	PHONECONNECTION = PHONECONNECTION4;
	        	foundconnection = true;
	        }
	        // Fallback once every thread has finished without a success being seen, so the wait
	        // lasts until one succeeds or the slowest of the four requests completes or fails.
	        if(!foundconnection && c1.getRanOnce() && c2.getRanOnce() && c3.getRanOnce() && c4.getRanOnce()){
	        	PHONECONNECTION = PHONECONNECTION1;
	        	foundconnection = true;
	        	System.out.println("Tried all connections");
	        }
	        trytime++;
	        
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {
	        }
        }
        
        // super.onCreate and the singleton come after the blocking search, so none of the setup
        // below runs until a server is chosen.
        super.onCreate();
        singleton = this;
        imageloader = new ImageLoader(true);
        imageloader2 = new ImageLoader(false);
        
        //first start the service so it stays running once connection is
        //disconnected
        
        backgroundservice = new Intent().setClass(this.getApplicationContext(),DownloadQueue.class);
        // Started before binding so the service outlives the binding; it is then bound with
        // BIND_AUTO_CREATE.
        this.startService(backgroundservice);

        //then bind the service
        
        this.bindService(new Intent().setClass(this.getApplicationContext(),DownloadQueue.class).setAction(DownloadQueue.class.getName()), serviceConnection,BIND_AUTO_CREATE);
    }
    
    /**
     * Runs one HTTP GET against one candidate URL on its own thread and publishes the outcome
     * through two volatile flags that the onCreate loop polls.
     */
    private class ConnectionTest extends Thread{
    	
    	private String url = new String();
        private volatile boolean foundconnection = false;
        private volatile boolean ranonce = false;
    	
    	public ConnectionTest(String url){
    		super();
    		this.url = url;
    	}
    	
    	public boolean getFoundConnection(){
    		return foundconnection;
    	}
    	
    	public boolean getRanOnce(){
    		return ranonce;
    	}
    	
    	public void run(){
    		System.out.println("Trying: "+url);
    		// BEGIN HTTPCLIENT STUFF
    		// Set the HTTPClient Settings
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 6000;
            // A server that takes more than 6 s to connect, or 30 s with no data, makes the
            // request fail, and the candidate then counts as tried.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 30000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // Set the HTTPClient and its parameters
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	        // Set the useragent
	        HttpProtocolParams.setUserAgent(httpClient.getParams(), "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.5; en-US; rv:1.9.0.10) Gecko/2009042315 Firefox/3.0.10");
	        // Add applanet header
            httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(
                        final HttpRequest request,
                        final HttpContext context) throws HttpException, IOException {
                        // Every request through this client gets the header applanet: applanet,
                        // the same header getBitmap sends in the gallery page.
                        request.setHeader("applanet", "applanet");
                }
            });
            // Make HTTPGet and send.
            // Returns string
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            String returnstuff = null;
            // BasicResponseHandler returns the body as a string and throws for a status of 300 or
            // more, which leaves returnstuff null.
            try{
            	// Make httpget and pass the response handler (string)
	            returnstuff = httpClient.execute(new HttpGet(url), responseHandler);
            } catch (Exception ex){
            	// Any exception leaves the string null
            }
            // When httpClient instance is no longer needed,
            // shut down the connection manager
            httpClient.getConnectionManager().shutdown();

            // Filter through the output string
            if(returnstuff == null || returnstuff.equals("") || returnstuff.contains("<title>") || !returnstuff.trim().equals("No leech")){
                // Success needs the trimmed body to equal the marker exactly: "No leech" followed
                // by a newline passes, while null, an empty body, any page containing a title tag
                // or any other text fails.
                foundconnection=false;
            } else {
            	foundconnection=true;
            }
			// Set after foundconnection so a finished thread's result is written before it counts
			// as tried.
			ranonce = true;
    	}
    }
    
    @Override
    public void onTerminate(){
    	// Clears both image caches, then unbinds and stops the service only if the download queue
    	// is empty; any failure, such as downloadapi still being null, is printed and shutdown
    	// continues.
    	imageloader.clearCache();
    	imageloader2.clearCache();
		try {
			if(downloadapi.getDownloadLinker().getDownloadTasksCount()==0){
				this.unbindService(serviceConnection);
				if(backgroundservice != null){
					this.stopService(backgroundservice);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	super.onTerminate();
    }
    
    public  ImageLoader getImageLoader(){
        return imageloader;
      }
    
    public  ImageLoader getImageLoader2(){
        return imageloader2;
      }
    
    
    /**
     * Returns a font size in sp, never larger than the original, that makes the sample text fit
     * the desired width. Example: 20 sp text measured 300 px wide against a desired 240 px gives
     * min(0.8, 1) times 20 = 16 sp, and narrower text keeps 20 sp.
     */
    static float determineTextSize(
        final TextView sampleTextView,
        final int originalFontSizeDimens,
        final int desiredWidthDimens){

        final ViewGroup.LayoutParams params = sampleTextView.getLayoutParams(); // save it to restore later

        final Resources resources = sampleTextView.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        final float originalFontSize = resources.getDimension(originalFontSizeDimens);
        // Converts the pixel dimension to sp by dividing by the display density.
        final float originalFontSizeInSP = originalFontSize / displayMetrics.density;

        final float desiredWidth = resources.getDimension(desiredWidthDimens);

        // make the View as big as possible for measurements
        sampleTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        sampleTextView.setTextSize(originalFontSizeInSP);
        // measure(0, 0) passes unspecified specs, so the measured width is the text's natural
        // width.
        sampleTextView.measure(0, 0);
        final float originalWidth = sampleTextView.getMeasuredWidth();

        // resize the text iff too long
        final float newFontSizeInSP = Math.min(desiredWidth/originalWidth, 1.0f) * originalFontSizeInSP;
        // Only the layout params are restored; the text size set above stays on the view.
        sampleTextView.setLayoutParams(params); // restore

        return newFontSizeInSP;
    }

}
