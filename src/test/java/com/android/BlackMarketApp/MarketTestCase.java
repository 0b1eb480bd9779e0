package com.android.BlackMarketApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import market.MarketServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the market server in stubs/ and points the app's connection at it, then lets the tests
 * wait for the app's background threads while the main looper runs.
 */
public abstract class MarketTestCase {
	protected static MarketServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MarketServer(new File("stubs/market"));
		System.setProperty("market.server", server.start(0));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
