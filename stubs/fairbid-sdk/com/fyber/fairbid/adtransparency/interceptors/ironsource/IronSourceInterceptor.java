// Stand-in for the com.fyber:fairbid-sdk module, which no registry serves: prints what the IronSource hooks hand it.
package com.fyber.fairbid.adtransparency.interceptors.ironsource;

import android.webkit.WebView;

public class IronSourceInterceptor {

    public static final IronSourceInterceptor INSTANCE = new IronSourceInterceptor();

    public void injectJavascript(String className, String methodName, String script, WebView webView) {
        System.out.println("injectJavascript " + className + "." + methodName + " " + script + " " + webView);
    }

    public void onPageFinished(String className, String methodName, WebView webView, String url) {
        System.out.println("onPageFinished " + className + "." + methodName + " " + webView + " " + url);
    }

    public void javascriptInterface(String className, String methodName, String value, WebView webView) {
        System.out.println("javascriptInterface " + className + "." + methodName + " " + value + " " + webView);
    }

    public void javascriptMessage(String className, String methodName, String message, String value) {
        System.out.println("javascriptMessage " + className + "." + methodName + " " + message + " " + value);
    }
}
