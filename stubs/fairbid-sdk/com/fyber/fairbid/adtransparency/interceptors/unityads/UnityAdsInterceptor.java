// Stand-in for the com.fyber:fairbid-sdk module, which no registry serves: prints what the Unity Ads hook hands it.
package com.fyber.fairbid.adtransparency.interceptors.unityads;

import java.util.Arrays;

public class UnityAdsInterceptor {

    public static final UnityAdsInterceptor INSTANCE = new UnityAdsInterceptor();

    public void captureEvent(Enum<?> eventCategory, Enum<?> eventId, Object[] params) {
        System.out.println("captureEvent " + eventCategory + " " + eventId + " " + Arrays.toString(params));
    }
}
