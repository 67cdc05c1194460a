// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), which no registry serves: the class that UnityAdsInjector rewrites.
package com.unity3d.services.core.webview;

public class WebViewApp {

    public boolean sendEvent(Enum<?> eventCategory, Enum<?> eventId, Object... params) {
        return true;
    }
}
