/*
 * Keeps every link inside the WebView: each requested URL is loaded in the same view and reported
 * as handled.
 */
package com.android.BlackMarketApp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelloWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
