// Stand-in for the com.fyber:fairbid-sdk module, which no registry serves: prints what the AppLovin hook hands it.
package com.fyber.fairbid.adtransparency.interceptors.applovin;

import org.json.JSONObject;

public class AppLovinInterceptor {

    public static final AppLovinInterceptor INSTANCE = new AppLovinInterceptor();

    public void processAd(JSONObject fullResponse) {
        System.out.println("processAd " + fullResponse);
    }
}
