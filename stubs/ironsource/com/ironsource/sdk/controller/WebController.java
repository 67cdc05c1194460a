// Stand-in for the IronSource SDK (com.ironsource.sdk:mediationsdk), which no registry serves: the classes that IronSourceInjector rewrites.
package com.ironsource.sdk.controller;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebController extends WebView {

    public WebController(Context context) {
        super(context);
    }

    void createSecuredCommunication() {
    }

    void injectJavascript(String script) {
        loadUrl("javascript:" + script);
    }

    class ViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    class NativeAPI {

        @JavascriptInterface
        public void adClicked(String value) {
        }

        @JavascriptInterface
        public void adViewed(String value) {
        }

        public String getPageUrl() {
            return getUrl();
        }
    }
}
