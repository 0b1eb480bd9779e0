/*
 * Keeps the app's download tasks in a map keyed by integer id, sorted ascending, with every access
 * to the map synchronized on the linker. makeDownloadTask adds or reuses a task per id, and
 * checkdownloads, run on a timer by DownloadQueue, starts tasks so that at most two are running.
 * startQueueUpdates hands a list of app entries to a background thread that enqueues those priced
 * as upgradable. The linker is handed to bound clients through DownloadApi, which is why it
 * implements Parcelable.
 */
package com.android.BlackMarketApp.services;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.BlackMarketApp.MainApplication;
import com.android.BlackMarketApp.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class DownloadLinker implements Parcelable {
	private TreeMap<Integer,DownloadTask> thedownloadtasks = new TreeMap<Integer,DownloadTask>();
	private QueueUpdates queueUpdates;
	
	public DownloadLinker() {
		super();
	}
	
	/**
	 * An id already present returns the existing task unchanged and the other arguments are
	 * dropped, so repeated requests never make two tasks for one id.
	 */
	public synchronized DownloadTask makeDownloadTask(int id, String packagename, String programname, String realprice, String price, String developer,int versioncode,float averagerating,String iconurl) {
		DownloadTask newdownloadtask;
		if (thedownloadtasks.containsKey(id)) {
			newdownloadtask = thedownloadtasks.get(id);
		} else {
			newdownloadtask = new DownloadTask(MainApplication.getInstance(),id,packagename,programname,realprice,price,developer,versioncode,averagerating,iconurl);
			thedownloadtasks.put(id, newdownloadtask);
		}
		
		return newdownloadtask;
	}
	
	public synchronized int getDownloadTasksCount() {
		return thedownloadtasks.size();
	}
	
	public synchronized void removeDownloadTask(int key) {
		if (thedownloadtasks.containsKey(key))
			thedownloadtasks.remove(key);
	}

	
	/**
	 * True for any queued task, whether or not its download has started.
	 */
	public synchronized boolean downloadIsRunning(int id) {
		if (thedownloadtasks.containsKey(id)) {
			return true;
		} else {
			return false;
		}
	}
	
	public synchronized DownloadTask getDownloadTask(int id) {
		return thedownloadtasks.get(id);
	}
	
	public synchronized void checkdownloads() {
		int numberofdownloadgoing = 0;
		// Copies the tasks into an array to count how many are currently running.
		DownloadTask[] downloader = thedownloadtasks.values().toArray(new DownloadTask[0]);
		for (int i = 0;i < downloader.length; i++) {
			DownloadTask downloadtask = downloader[i];
			if (downloadtask.isDownloadRunning()) {
				numberofdownloadgoing++;
			}
		}
		// Starts at most one task per call, trying the lowest id first and then the highest. With
		// ids 3, 5 and 9 idle, the first call starts 3 and the next starts 9; 5 waits until 3 or 9
		// is removed.
		if (numberofdownloadgoing < 2 && thedownloadtasks.size() > 0) {
			// start the first
			if (!thedownloadtasks.get(thedownloadtasks.firstKey()).isDownloadRunning()) {
				thedownloadtasks.get(thedownloadtasks.firstKey()).startDownload();
			} else {
				if (!thedownloadtasks.get(thedownloadtasks.lastKey()).isDownloadRunning()) {
					thedownloadtasks.get(thedownloadtasks.lastKey()).startDownload();
				}
			}
		}
	}
	
	/**
	 * A second call while the thread is still running is ignored; run clears the field when it
	 * finishes, allowing a later call.
	 */
	public void startQueueUpdates(final ArrayList<Map<String, Object>> categories) {
		if (queueUpdates == null) {
			queueUpdates = new QueueUpdates(categories);
			queueUpdates.start();
		}
	}
	
	private class QueueUpdates extends Thread {
		private ArrayList<Map<String, Object>> categories;
		
		public QueueUpdates(final ArrayList<Map<String, Object>> categories) {
			this.categories = categories;
		}
		
		public void run() {
			for (int i = 0; i < categories.size(); i++) {
				Map<String, Object> currentmap = categories.get(i);
				// Each entry needs a non-null price, and id, versioncode and averagerating must be
				// boxed Integer, Integer and Float for the casts.
				if (currentmap.get("price").equals(MainApplication.getInstance().getString(R.string.upgradable))) {
					// Locks the outer linker, so it is serialized with checkdownloads on the timer
					// thread.
					makeDownloadTask((Integer)currentmap.get("id"),(String)currentmap.get("packagename"),(String)currentmap.get("programname"),(String)currentmap.get("realprice"),(String)currentmap.get("price"),(String)currentmap.get("developer"),(Integer)currentmap.get("versioncode"),(Float)currentmap.get("averagerating"),(String)currentmap.get("iconurl"));
				}
			}
			queueUpdates = null;
		}
	}

	public static final Parcelable.Creator<DownloadLinker> CREATOR
			= new Parcelable.Creator<DownloadLinker>() {
		public DownloadLinker createFromParcel(Parcel in) {
			System.out.println("got createfromparcel");
			return null;
		}

		public DownloadLinker[] newArray(int size) {
			System.out.println("got newarray");
			return null;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {


	}


}
