/*
 * A single server serves each test class from the catalogue under stubs/market. Before each test
 * it is replaced by a fresh one on the port that was first picked, so ratings and reports posted
 * by an earlier test are gone, while the URL already set in market.server stays valid. The other
 * helpers act for parts of the system: they start and bind DownloadQueue, deliver startService
 * intents, install packages, lay lists out and run the main looper while background threads
 * finish.
 */
package com.android.BlackMarketApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.android.BlackMarketApp.services.DownloadQueue;

import java.io.File;
import java.util.concurrent.Callable;

import market.MarketServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the market server in stubs/ and points the app's connection at it, then lets the tests
 * wait for the app's background threads while the main looper runs.
 */
public abstract class MarketTestCase {
	protected static MarketServer server;

	/**
	 * Picked once by the first start, so that every later restart keeps the address the app was
	 * given.
	 */
	protected static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MarketServer(new File("stubs/market"));
		String url = server.start(0);
		port = Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1"));
		System.setProperty("market.server", url);
	}

	/** Each test starts from the catalogue as shipped, at the same address. */
	@Before
	public void freshServer() throws Exception {
		// Stopping first frees the port for the replacement server.
		server.stop();
		server = new MarketServer(new File("stubs/market"));
		server.start(port);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Plays the system's part: starts DownloadQueue and hands its binder to the app's
	 * bindService.
	 */
	protected static DownloadQueue startDownloadQueue() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, DownloadQueue.class).setAction(DownloadQueue.class.getName());
		// Runs the service through create and then one start command; idling the looper afterwards
		// lets it finish work it posted to the main thread.
		DownloadQueue queue = Robolectric.buildService(DownloadQueue.class, intent).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		// Each connection that the app has bound so far is handed the queue's binder; connections
		// bound after this call are not.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			connection.onServiceConnected(new ComponentName(app, DownloadQueue.class), queue.onBind(intent));
		return queue;
	}

	/** Plays the system: hands the app's startService calls on to the running DownloadQueue. */
	protected static void deliverStartCommands(DownloadQueue queue) {
		Intent intent;
		// Drains every intent recorded since the last call, in the order they were started; the
		// test must call this again after the app starts more.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			queue.onStartCommand(intent, 0, 1);
	}

	/** Plays a package installed on the device at the given version. */
	protected static void install(String packagename, int versioncode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packagename;
		info.versionCode = versioncode;
		info.versionName = String.valueOf(versioncode);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Lays a list out as a tall screen would, which also tells its scroll listener what shows. */
	protected static void layOut(View list) {
		// Exactly 480 by 2000 pixels, tall enough that the list creates views for many rows at
		// once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The condition is checked after each idle, so a condition that already holds returns
			// without sleeping.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep lets background threads run and post their results for the next idle;
			// after 15 s the assertion above fails the test with timed out.
			Thread.sleep(20);
		}
	}
}
