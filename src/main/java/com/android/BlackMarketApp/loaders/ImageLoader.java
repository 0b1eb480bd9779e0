/*
 * Loads image bitmaps by url, using a memory map, then a file cache, then the network.
 * DisplayImage answers from the memory map at once. On a miss it shows a placeholder and hands
 * getBitmap to a pool of three threads. getBitmap tries the cached file, else downloads into it,
 * and decodes through decodeFile. The result goes back to the UI thread and is shown only if the
 * view's tag still equals the url.
 */
package com.android.BlackMarketApp.loaders;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.android.BlackMarketApp.MainApplication;
import com.android.BlackMarketApp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread and keeps them in memory and in a file cache. With scaled set,
 * images are decoded at icon size (list rows); otherwise at full size (the details page).
 */
public class ImageLoader {

	private final boolean scaled;
	/**
	 * Synchronized because worker threads put into it while the UI thread reads it. It has no size
	 * limit and only clearCache empties it.
	 */
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * At most three images download at once; further requests wait in the pool's queue.
	 */
	private final ExecutorService loaders = Executors.newFixedThreadPool(3);

	public ImageLoader(boolean scaled) {
		this.scaled = scaled;
	}

	/**
	 * Sets the image on the view now when it is cached, else later, and only while the view's
	 * tag is still this url: list rows are recycled for other apps.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			show(activity, imageView, bitmap);
			return;
		}
		// The placeholder covers a recycled view's old image until the new one arrives, and it
		// stays if the load fails.
		imageView.setImageResource(R.drawable.ic_vm_thumbnail_big);
		loaders.submit(new Runnable() {
			public void run() {
				final Bitmap loaded = getBitmap(url);
				if (loaded == null)
					return;
				// Cached even when the view has since moved to another url, so the next display of
				// this url is a memory hit.
				cache.put(url, loaded);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The caller must have set the view's tag to this url beforehand;
						// otherwise the loaded image is never shown.
						if (url.equals(imageView.getTag()))
							show(activity, imageView, loaded);
					}
				});
			}
		});
	}

	/**
	 * A drawable of its own for each view: FramedImageView wraps what it is given, and the
	 * drawable that setImageBitmap reuses is emptied when the view gets another one.
	 */
	private static void show(Activity activity, ImageView imageView, Bitmap bitmap) {
		imageView.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
	}

	public void clearCache() {
		cache.clear();
		// listFiles gives null when the directory cannot be read; only the directory's direct
		// entries are deleted.
		File[] files = getCacheDir().listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	private File getCacheDir() {
		File cacheDir;
		// External storage is used only while it is mounted; otherwise the application's private
		// cache directory is used.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment.getExternalStorageDirectory(), "applanet/tmp");
		else
			cacheDir = MainApplication.getInstance().getCacheDir();
		// Called on every lookup so that the directory exists again after being removed; its
		// result is not checked.
		cacheDir.mkdirs();
		return cacheDir;
	}

	private Bitmap getBitmap(String url) {
		// The file is named by the url's hashCode, so two urls with equal hash codes share one
		// cache file.
		File f = new File(getCacheDir(), String.valueOf(url.hashCode()));
		// A file already on disk spares the network request.
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The same fixed header that sfClient adds to its requests.
			conn.setRequestProperty("applanet", "applanet");
			InputStream is = conn.getInputStream();
			// The download goes to the cache file first and is then decoded from it, so scaling
			// applies and the next call finds the file.
			OutputStream os = new FileOutputStream(f);
			try {
				Utils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
			}
			return decodeFile(f);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Removes a partly written file so a later call does not take it as a cache hit.
			f.delete();
			return null;
		}
	}

	private Bitmap decodeFile(File f) {
		if (!f.exists())
			return null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			if (scaled) {
				// halve the size while both sides stay at 70 or more
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				decode(f, bounds);
				int width = bounds.outWidth, height = bounds.outHeight, scale = 1;
				// For example, a 300x200 image: 150 and 100 are both at least 70, so the scale
				// becomes 2. Next, 75 passes but 50 fails, so the loop stops and inSampleSize is
				// 2. If the bounds pass could not read the size, the sides are not positive and
				// the scale stays 1.
				while (width / 2 >= 70 && height / 2 >= 70) {
					width /= 2;
					height /= 2;
					scale *= 2;
				}
				o.inSampleSize = scale;
			}
			return decode(f, o);
		} catch (Exception e) {
			// Any decode error counts as a miss, so getBitmap then downloads again.
			return null;
		}
	}

	private static Bitmap decode(File f, BitmapFactory.Options o) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			// With inJustDecodeBounds set, this returns null and only fills in outWidth and
			// outHeight.
			return BitmapFactory.decodeStream(in, null, o);
		} finally {
			in.close();
		}
	}
}
