/*
 * Shows one of two screenshots full screen, chosen by index 0 or 1, with a fading bar of close,
 * next and previous controls, and switches between them by tap or horizontal fling. The current
 * index lives in the "screenshot" extra of the activity's own intent. The click and fling handlers
 * write it before calling doScreenshot, and showButtonControls, the fade runnable and the touch
 * listener read it back to choose which arrow to show or which fling direction counts. Each image
 * comes from a file cache keyed by the URL's hash, or is fetched over HTTP and written there, then
 * decoded at reduced size and turned 270 degrees when the screen is not in portrait. Showing the
 * controls posts a runnable that hides them 1.5 seconds later, and every new showing restarts that
 * delay.
 */
package com.android.BlackMarketApp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.BlackMarketApp.loaders.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FullImageGalleryPage extends Activity{
	
	/**
	 * Menu items are kept from onCreateOptionsMenu so onOptionsItemSelected can tell which one was
	 * picked.
	 */
	private MenuItem searchitem;
	private MenuItem downloadsitem;
	private MenuItem applanetnetitem;
	private MenuItem homeitem;
    private GestureDetector gesturedetector;
    private GestureHandler gesturehandler;
    private Handler mHandler = new Handler();
    private Display display;
    /**
     * Written by Helper.getRotation as a side effect; doScreenshot uses the returned value
     * instead.
     */
    int screenorientation = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        super.setContentView(R.layout.full_image_gallery);

        gesturehandler = new GestureHandler();
        gesturedetector = new GestureDetector(this,gesturehandler);
        
        // getExtras() must be non-null here; a missing key reads as 0, so the first screenshot is
        // shown.
        int currentthumbnail = this.getIntent().getExtras().getInt("screenshot");

        ImageView screenshot = (ImageView)findViewById(R.id.full_image_gallery_current_image);
        screenshot.setOnClickListener(onclicklistener);
        
        Button full_image_gallery_close_button = (Button)findViewById(R.id.full_image_gallery_close_button);
        full_image_gallery_close_button.setOnClickListener(onclicklistener);
        
        ImageView nextbutton = (ImageView)findViewById(R.id.full_image_gallery_next_image);
        nextbutton.setOnClickListener(onclicklistener);
        
        ImageView prevbutton = (ImageView)findViewById(R.id.full_image_gallery_prev_image);
        prevbutton.setOnClickListener(onclicklistener);
        
		// Loads before the touch listener is attached; it also shows the controls and starts their
		// hide timer.
		doScreenshot(currentthumbnail);
        
        // Each touch event goes first to the gesture detector; when it returns true the view's own
        // touch handling, including the click listener, is skipped for that event.
        screenshot.setOnTouchListener(ontouchlistener);
	}
	
	// Loads the selected screenshot, rotates it to fit the current
	// orientation, makes it visible and shows the button controls.
	private void doScreenshot(int currentthumbnail){
        // The spinner and the image panel are swapped in and then back within this same call,
        // around the load.
        FrameLayout screenshotpanel = (FrameLayout)findViewById(R.id.full_image_gallery_image_layout);
        LinearLayout loading = (LinearLayout)findViewById(R.id.full_image_gallery_load_spinner);
        loading.setVisibility(View.VISIBLE);
        screenshotpanel.setVisibility(View.GONE);

        ImageView screenshot = (ImageView)findViewById(R.id.full_image_gallery_current_image);
        
        if(currentthumbnail==0){
        	// The tag keeps the URL of the image currently on screen.
        	screenshot.setTag(this.getIntent().getExtras().getString("screenshot1url"));
        	// getBitmap may return null; rotateBitmap passes null through unchanged, and the view
        	// then shows no image.
        	Bitmap currentbitmap = getBitmap(this.getIntent().getExtras().getString("screenshot1url"));
	    	// Both branches of getScreenOrientation return Configuration values. Any result but
	    	// portrait rotates the image by 270 degrees.
	    	if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
		        screenshot.setImageBitmap(currentbitmap);
	    	} else {
		        screenshot.setImageBitmap(rotateBitmap(currentbitmap,270));
	    	}
        } else {
        	screenshot.setTag(this.getIntent().getExtras().getString("screenshot2url"));
        	Bitmap currentbitmap = getBitmap(this.getIntent().getExtras().getString("screenshot2url"));
	    	if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
		        screenshot.setImageBitmap(currentbitmap);
	    	} else {
		        screenshot.setImageBitmap(rotateBitmap(currentbitmap,270));
	    	}
        }

        screenshotpanel.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        
        // showButtonControls reads the index from the intent, so callers must store the new index
        // before calling doScreenshot.
        showButtonControls();
	}
	
	/**
	 * Returns a Configuration orientation constant, not a Surface rotation. The display field is
	 * refreshed first because Helper reads it too.
	 */
	public int getScreenOrientation()
	{
	    display = this.getWindowManager().getDefaultDisplay();
	    int orientation = 0;

	    // Build.VERSION.SDK is a string and is parsed here; above API 7 the rotation is read
	    // through Helper, otherwise through the older getOrientation call.
	    if(Integer.valueOf(Build.VERSION.SDK) > 7){
	    	Helper helper = new Helper();
	    	orientation = helper.getRotation();
	    } else {
	    	orientation = display.getOrientation();
	    	// That is a rotation: a quarter turn is landscape, a half turn portrait. 0 stays 0 for
	    	// the check below.
	    	if(orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270){
	    		orientation = Configuration.ORIENTATION_LANDSCAPE;
	    	} else if(orientation == Surface.ROTATION_180){
	    		orientation = Configuration.ORIENTATION_PORTRAIT;
	    	}
	    	// Sometimes you may get undefined orientation Value is 0
	    	// simple logic solves the problem compare the screen
	    	// X,Y Co-ordinates and determine the Orientation in such cases
	    	if(orientation==Configuration.ORIENTATION_UNDEFINED){
	    		Configuration config = getResources().getConfiguration();
		        orientation = config.orientation;

		        if(orientation ==Configuration.ORIENTATION_UNDEFINED){
		        	// Trace: a 480x800 display gives portrait, 800x480 gives landscape, and equal
		        	// sides give square.
		        	if(display.getWidth()==display.getHeight()){
		        		orientation = Configuration.ORIENTATION_SQUARE;
		        	} else{ 
		        		if(display.getWidth() < display.getHeight()){
		        			orientation = Configuration.ORIENTATION_PORTRAIT;
		        		}else {
		        			orientation = Configuration.ORIENTATION_LANDSCAPE;
		        		}
		        	}
		        }
	    	}
	    }
	    return orientation;
    }
	
	/**
	 * The result is stored in the outer field screenorientation as well as returned.
	 */
	private class Helper{
    	
    	/**
    	 * Example: ROTATION_0 or ROTATION_180 gives portrait; ROTATION_90 or ROTATION_270 gives
    	 * landscape.
    	 */
    	public int getRotation(){
			if(display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180){
				screenorientation = Configuration.ORIENTATION_PORTRAIT;
       		}else{
       			screenorientation = Configuration.ORIENTATION_LANDSCAPE;
       		}
			return screenorientation;
    	}
    }
	
	
	/**
	 * Views are matched by identity against findViewById results. Next and previous store the new
	 * index and load that image, then fade out the arrow that was just used.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener(){
		public void onClick(View v){
			if(v==findViewById(R.id.full_image_gallery_current_image)){
				showButtonControls();
			} else if(v==findViewById(R.id.full_image_gallery_close_button)){
				FullImageGalleryPage.this.finish();
			} else if(v==findViewById(R.id.full_image_gallery_next_image)){
				// Order matters: with index 1 stored first, the showButtonControls call inside
				// doScreenshot fades in the previous arrow, and only then is the next arrow hidden
				// here.
				FullImageGalleryPage.this.getIntent().putExtra("screenshot", 1);
				doScreenshot(1);
		        ImageView nextbutton = (ImageView)findViewById(R.id.full_image_gallery_next_image);
		        if(nextbutton.getVisibility()==View.VISIBLE){
			        nextbutton.startAnimation(AnimationUtils.loadAnimation(FullImageGalleryPage.this, R.anim.fade_out));
			        nextbutton.setVisibility(View.INVISIBLE);
		        }
			} else if(v==findViewById(R.id.full_image_gallery_prev_image)){
				FullImageGalleryPage.this.getIntent().putExtra("screenshot", 0);
				doScreenshot(0);
		        ImageView prevbutton = (ImageView)findViewById(R.id.full_image_gallery_prev_image);
		        if(prevbutton.getVisibility()==View.VISIBLE){
		        	prevbutton.startAnimation(AnimationUtils.loadAnimation(FullImageGalleryPage.this, R.anim.fade_out));
		        	prevbutton.setVisibility(View.INVISIBLE);
		        }
			}
		}
	};
	
	/**
	 * Fades in the bar only if it is GONE, and the arrow that leads to the other image only if it
	 * is INVISIBLE. These are the states fadebuttons leaves them in, so calls while they are shown
	 * do not replay the animation.
	 */
	private void showButtonControls(){
        LinearLayout buttonbar = (LinearLayout)findViewById(R.id.full_image_gallery_buttons_bar);
        if(buttonbar.getVisibility()==View.GONE){
        	buttonbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        	buttonbar.setVisibility(View.VISIBLE);
	    }
        
        int currentthumbnail = this.getIntent().getExtras().getInt("screenshot");
        // Index 0 gets only the next arrow and index 1 only the previous arrow; any other index
        // shows no arrow.
        if(currentthumbnail==0){
	        ImageView nextbutton = (ImageView)findViewById(R.id.full_image_gallery_next_image);
	        if(nextbutton.getVisibility()==View.INVISIBLE){
		        nextbutton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		        nextbutton.setVisibility(View.VISIBLE);
	        }
        } else { 
        	if(currentthumbnail==1){
		        ImageView prevbutton = (ImageView)findViewById(R.id.full_image_gallery_prev_image);
		        if(prevbutton.getVisibility()==View.INVISIBLE){
		        	prevbutton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		        	prevbutton.setVisibility(View.VISIBLE);
		        }
        	}
        }
        scheduleDismissOnScreenControls();
	}
	
	/**
	 * Undoes showButtonControls: the bar becomes GONE and the current image's arrow becomes
	 * INVISIBLE, which keeps its space in the layout.
	 */
	private Runnable fadebuttons = new Runnable() {
        public void run() {
            LinearLayout buttonbar = (LinearLayout)findViewById(R.id.full_image_gallery_buttons_bar);
            if(buttonbar.getVisibility()==View.VISIBLE){
            	buttonbar.startAnimation(AnimationUtils.loadAnimation(FullImageGalleryPage.this, R.anim.fade_out));
            	buttonbar.setVisibility(View.GONE);
            }
            
            int currentthumbnail = FullImageGalleryPage.this.getIntent().getExtras().getInt("screenshot");
            if(currentthumbnail==0){
    	        ImageView nextbutton = (ImageView)findViewById(R.id.full_image_gallery_next_image);
    	        if(nextbutton.getVisibility()==View.VISIBLE){
    		        nextbutton.startAnimation(AnimationUtils.loadAnimation(FullImageGalleryPage.this, R.anim.fade_out));
    		        nextbutton.setVisibility(View.INVISIBLE);
    	        }
            } else {
            	if(currentthumbnail==1){
    		        ImageView prevbutton = (ImageView)findViewById(R.id.full_image_gallery_prev_image);
    		        if(prevbutton.getVisibility()==View.VISIBLE){
    		        	prevbutton.startAnimation(AnimationUtils.loadAnimation(FullImageGalleryPage.this, R.anim.fade_out));
    		        	prevbutton.setVisibility(View.INVISIBLE);
    		        }
            	 }
            }
        }
    };
    
    /**
     * Removing first leaves at most one hide pending, so each tap restarts the 1.5 second delay
     * instead of stacking hides.
     */
    private void scheduleDismissOnScreenControls() {
        mHandler.removeCallbacks(fadebuttons);
        mHandler.postDelayed(fadebuttons, 1500L);
    }
	
	/**
	 * Returns the image for url from the file cache, otherwise downloads it into that cache file
	 * and decodes it; returns null if both fail. url must be non-null because hashCode is called
	 * outside the try.
	 */
	private Bitmap getBitmap(String url){
	    Bitmap bit = null;
	    File cacheDir;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		    // External storage is used only when it reports mounted; otherwise the app's own cache
		    // directory is used.
		    cacheDir=new File(Environment.getExternalStorageDirectory(),"applanet/tmp");
		}else{
		    cacheDir=this.getApplicationContext().getCacheDir();
		}
		
		if(!cacheDir.exists()){
		    cacheDir.mkdirs();
		}
	
		// The file name is the decimal String.hashCode of the URL and can be negative, giving a
		// leading minus sign; two URLs with the same hash share one file.
		int hashnumber = url.hashCode();
		String filename = String.valueOf(hashnumber);
	    File f=new File(cacheDir, filename);
	
	    //from SD cache
	    Bitmap b = decodeFile(f);
	    if(b!=null){
	        return b;
	    }
	    
	    //from web
	    try{
	        URL imageUrl = new URL(url);
	        HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
	        // Each request carries the header applanet: applanet.
	        conn.setRequestProperty("applanet","applanet");
	        conn.setRequestMethod("GET");
	        conn.setDoOutput(false);
	        conn.connect();
	        FileOutputStream os = null;
	        InputStream is = null;
	        try {
	          os = new FileOutputStream(f);
	          is = conn.getInputStream();
	          Utils.CopyStream(is, os);
	      } finally {
	          // Close failures are swallowed, including the NullPointerException raised when a
	          // stream was never opened.
	          try {
	              os.close();
	          } catch (Exception ignore) {
	          }
	          try {
	              is.close();
	          } catch (Exception ignore) {
	          }
	      }
	        // The image is decoded from the file just written rather than from the network stream,
	        // so it is downscaled the same way as a cache hit.
	        bit = decodeFile(f);
	        return bit;
	    }catch(Exception ex){
	       ex.printStackTrace();
	       // A cut-off body must not be decoded from the cache on the next call.
	       f.delete();
	       bit = null;
	      }
	    return bit;
	}	

	//decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f){
	    try {
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // The first pass reads only the dimensions into o and allocates no pixels; the file is
	        // then opened again for the real decode.
	        o.inJustDecodeBounds = true;
	        FileInputStream bounds = new FileInputStream(f);
	        BitmapFactory.decodeStream(bounds,null,o);
	        bounds.close();
	
	        //Find the scale value by halving the size while it stays above the required size.
	        final int REQUIRED_SIZE=70;
	        // For a file that cannot be decoded, outWidth and outHeight are -1, so the loop stops
	        // at once and the second decode returns null.
	        int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        // Trace for 480x800: 240x400 gives scale 2, 120x200 gives scale 3, then 60 is below 70
	        // and the loop stops, so inSampleSize is 3. scale grows by one per halving.
	        while(true){
	            if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale++;
	        }
	
	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        FileInputStream in = new FileInputStream(f);
	        Bitmap b = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        return b;
	    } catch (IOException e) {
	    }
	    return null;
	}
	
	
	/**
	 * Returns a new rotated bitmap, or the input unchanged when it is null, when degrees is
	 * negative, or when the copy runs out of memory. At 270 degrees a 480x800 bitmap becomes
	 * 800x480.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, float degrees){
		if(bitmap !=null && degrees>=0){
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees);
			try{
				Bitmap rotated_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				return rotated_bitmap;
			} catch (OutOfMemoryError ex){
			}
		}
		return bitmap;
	}
	
	/**
	 * Turns horizontal flings into image changes. mViewId is the current index, set by the touch
	 * listener before each event, and is -1 until the first touch.
	 */
	class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		
		private int mViewId = -1;
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// On image 0 a leftward fling (start x greater than end x) moves to image 1; on image
			// 1 a rightward fling moves to 0. Any other fling returns false and is left unhandled.
			if(mViewId==0 && e1.getX() > e2.getX()){
				FullImageGalleryPage.this.getIntent().putExtra("screenshot", 1);
				doScreenshot(1);
		        ImageView nextbutton = (ImageView)findViewById(R.id.full_image_gallery_next_image);
		        if(nextbutton.getVisibility()==View.VISIBLE){
			        nextbutton.startAnimation(AnimationUtils.loadAnimation(FullImageGalleryPage.this, R.anim.fade_out));
			        nextbutton.setVisibility(View.INVISIBLE);
		        }
				return true;
			} else if(mViewId==1 && e1.getX() < e2.getX()){
				FullImageGalleryPage.this.getIntent().putExtra("screenshot", 0);
				doScreenshot(0);
		        ImageView prevbutton = (ImageView)findViewById(R.id.full_image_gallery_prev_image);
		        if(prevbutton.getVisibility()==View.VISIBLE){
		        	prevbutton.startAnimation(AnimationUtils.loadAnimation(FullImageGalleryPage.this, R.anim.fade_out));
		        	prevbutton.setVisibility(View.INVISIBLE);
		        }
				return true;
			} else return false;
		}
		
		public void setViewId(int viewId) {
			mViewId = viewId;
		}
	}
	
	private View.OnTouchListener ontouchlistener = new View.OnTouchListener(){
		public boolean onTouch(View view, MotionEvent event){
			// The index is copied into the handler on every touch so a fling is judged against the
			// image shown at that moment.
			gesturehandler.setViewId(FullImageGalleryPage.this.getIntent().getExtras().getInt("screenshot"));
        	return gesturedetector.onTouchEvent(event);
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Always returns true, even for an item that matches none of the four fields.
		if(item.equals(this.searchitem)){
			onSearchRequested();
		} else if(item.equals(this.downloadsitem)){
			Intent myIntent = new Intent(this, DownloadsPage.class);
			startActivity(myIntent);
		} else if(item.equals(this.applanetnetitem)){
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://www.appmarket.example/"));
			startActivity(i);
		} else if(item.equals(this.homeitem)){
			Intent myIntent2 = new Intent(this, BlackMarketApp.class);
			// CLEAR_TOP brings an existing home activity forward and finishes the activities above
			// it; NotLauncher is set to true for that activity to read.
			myIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent2.putExtra("NotLauncher", true);
			startActivity(myIntent2);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
        // Each item gets an icon decoded from resources and is kept in a field for
        // onOptionsItemSelected; returning true makes the menu show.
        searchitem = menu.add(R.string.search);
        searchitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_search)));

        downloadsitem = menu.add(R.string.my_downloads_short_title);
        downloadsitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_my_downloads)));

        applanetnetitem = menu.add("Appmarket.example");
        applanetnetitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.applanet_launcher)));
        
        homeitem = menu.add(R.string.home);
        homeitem.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_home)));

        return true;
    }
}
