/*
 * Runs the example's transform once over the inputs named by the system property "networks". It
 * then compares every declared method's call list in the IronSource and Unity Ads classes with
 * calls from FairBidTransformerTest. Because whole maps are compared, a method that should stay
 * untouched must still show its exact calls.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.example.transform
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

private const val INTERCEPTORS = "com.fyber.fairbid.adtransparency.interceptors"
private const val CONTROLLER = "com.ironsource.sdk.controller"

// Runs the example's second shipped run: the IronSource and Unity Ads stand-ins and the fairbid-sdk jar.
class NetworkInjectorsTest {

    companion object {
        /**
         * Lazy, so both tests share one run.
         */
        val outputs by lazy { transform(File("target/test-out/networks"), System.getProperty("networks").split(" ")) }
    }

    @Test
    fun `IronSource's web controller, client, native API and message handler reach the interceptor first`() {
        val dir = outputs.getValue("com.ironsource.sdk:mediationsdk:7.2.1")
        val interceptor = "$INTERCEPTORS.ironsource.IronSourceInterceptor"
        // createSecuredCommunication is empty in its source, so the expected
        // addJavascriptInterface call is one the transform adds; injectJavascript reaches the
        // interceptor before its own loadUrl.
        assertEquals(
            mapOf(
                "createSecuredCommunication()" to listOf("android.webkit.WebView.addJavascriptInterface"),
                "injectJavascript(java.lang.String)" to listOf("$interceptor.injectJavascript", "$CONTROLLER.WebController.loadUrl"),
            ),
            calls(dir, "$CONTROLLER.WebController"),
        )
        assertEquals(
            mapOf("onPageFinished(android.webkit.WebView,java.lang.String)" to listOf("$interceptor.onPageFinished")),
            calls(dir, "$CONTROLLER.WebController\$ViewClient"),
        )
        // Only the two @JavascriptInterface methods gain the interceptor call; getPageUrl keeps
        // just its getUrl.
        assertEquals(
            mapOf(
                "adClicked(java.lang.String)" to listOf("$interceptor.javascriptInterface"),
                "adViewed(java.lang.String)" to listOf("$interceptor.javascriptInterface"),
                "getPageUrl()" to listOf("$CONTROLLER.WebController.getUrl"),
            ),
            calls(dir, "$CONTROLLER.WebController\$NativeAPI"),
        )
        assertEquals(
            mapOf("messageHandler(java.lang.String,java.lang.String)" to listOf("$interceptor.javascriptMessage")),
            calls(dir, "$CONTROLLER.ControllerMessageHandler"),
        )
    }

    @Test
    fun `Unity Ads' events reach the interceptor first`() {
        // The varargs parameter appears as Object[] in the key.
        assertEquals(
            mapOf("sendEvent(java.lang.Enum,java.lang.Enum,java.lang.Object[])" to listOf("$INTERCEPTORS.unityads.UnityAdsInterceptor.captureEvent")),
            calls(outputs.getValue("com.unity3d.ads:unity-ads:4.2.1"), "com.unity3d.services.core.webview.WebViewApp"),
        )
    }
}
