/*
 * Runs as a service that owns one DownloadLinker and drives it from a timer. onStartCommand
 * creates the timer only if none exists; each tick calls checkdownloads and then either refreshes
 * a foreground notification or, when no tasks remain, leaves the foreground, cancels the timer and
 * stops the service. Clients reach the linker by binding with an intent whose action is this
 * class's name.
 */
package com.android.BlackMarketApp.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.BlackMarketApp.BlackMarketApp;
import com.android.BlackMarketApp.R;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadQueue extends Service {
	private DownloadLinker downloaderlinker = new DownloadLinker();
	private Timer timer;

	private DownloadApi.Stub apiEndpoint = new DownloadApi.Stub() {
		@Override
		public DownloadLinker getDownloadLinker()
				throws RemoteException {
			return downloaderlinker;
		}
	};

	public DownloadQueue() {
	}
	
	/**
	 * A fresh task is built for each new timer, since a TimerTask can be scheduled only once.
	 */
	private TimerTask getNewTimerTask() {
		TimerTask updateTask = new TimerTask() {
			@Override
			public void run() {
				downloaderlinker.checkdownloads();
				if (downloaderlinker.getDownloadTasksCount()==0) {
					stopForeground(true);
					System.out.println("Service will die now");
					timer.cancel();
					// Clearing the field lets a later onStartCommand start a new timer.
					timer = null;
					stopSelf();
				}
				else {
					CharSequence text = getText(R.string.downloader_service_name);
					Notification notification = new Notification(R.drawable.applanet_launcher, text,
							System.currentTimeMillis());
					PendingIntent contentIntent = PendingIntent.getActivity(
							DownloadQueue.this, 0, new Intent(DownloadQueue.this,
							BlackMarketApp.class), 0);

					notification.setLatestEventInfo(DownloadQueue.this, getText(R.string.homepage_activity_name), text, contentIntent);
					// Reusing the same id each tick replaces the notification instead of adding
					// another.
					startForeground(R.string.homepage_activity_name, notification);
				}
			}
		};
		return updateTask;
	}

	@Override
	public void onCreate() {
		System.out.println("Download Queue Service Started");
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("Starting Service");
		if (timer == null) {
			timer = new Timer("AppDownloadCheck");
			// First check after one second, then every five seconds.
			timer.schedule(getNewTimerTask(), 1000, 5000);
		}
		return START_STICKY_COMPATIBILITY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Any other action gets no binder, so the bind yields no connection.
		if (DownloadQueue.class.getName().equals(intent.getAction())) {
	        System.out.println("Bound by intent " + intent);
	        return apiEndpoint;
	    } else {
	        return null;
	    }
	}

}
