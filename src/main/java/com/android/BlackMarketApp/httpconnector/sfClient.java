/*
 * Builds one shared Apache HTTP client and hands out request objects bound to it. getInstance
 * creates the client lazily under a lock, and every sfRequest from createRequest uses that one
 * client. The client's connection pool lets those requests run at the same time, and a request
 * interceptor puts a fixed header on each of them.
 */
package com.android.BlackMarketApp.httpconnector;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The one HTTP client that every sfRequest shares. Lists, icons and downloads run their requests
 * on several threads at once, so its connections come from a pool.
 */
public class sfClient {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static sfClient instance;

	private DefaultHttpClient httpClient;

	private sfClient() {
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
		// Up to 20 connections in all, and all 20 may go to a single host, because the per-route
		// limit equals the total.
		connectionManager.setMaxTotal(20);
		connectionManager.setDefaultMaxPerRoute(20);
		httpClient = new DefaultHttpClient(connectionManager);
		// Add applanet header, as the connection test does
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			// Runs for every request this client sends. setHeader replaces any value already set
			// under that name, so a request never carries the header twice.
			public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
				request.setHeader("applanet", "applanet");
			}
		});
	}

	/**
	 * Synchronized so that two threads calling first at the same time cannot build two clients
	 * with two pools.
	 */
	public static synchronized sfClient getInstance() {
		if (instance == null) {
			instance = new sfClient();
		}
		return instance;
	}

	public sfRequest createRequest() {
		// Every request shares the one client and so draws from the same pool of 20 connections.
		return new sfRequest(httpClient);
	}
}
