/*
 * Shows a purchase web page inside this activity. The layout's WebView gets a HelloWebViewClient
 * and then loads a fixed purchase address.
 */
package com.android.BlackMarketApp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The purchase page that Register opens after sign-up. The billing service behind it is not part
 * of this project.
 */
public class ESellerRate extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.esllerrate);

		WebView webview = (WebView) findViewById(R.id.webview);
		// The client is set before loadUrl so it is already in place for the first page load.
		webview.setWebViewClient(new HelloWebViewClient());
		webview.loadUrl("https://www.esellerate.example/purchase");
	}
}
