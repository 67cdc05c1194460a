/*
 * Makes the Unity Ads WebViewApp class pass the first three arguments of sendEvent to
 * UnityAdsInterceptor.captureEvent before the method runs, then writes the class out.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import java.io.File
import javassist.ClassPool

internal object UnityAdsInjector {

    internal fun transform(
        pool: ClassPool,
        classDestination: File
    ) {

        val webAppClazz = pool.get("com.unity3d.services.core.webview.WebViewApp")

        if(!webAppClazz.isFrozen) {
            // The lookup is by name alone, so if several sendEvent overloads exist, only the one
            // returned here is changed.
            webAppClazz.getDeclaredMethod("sendEvent")?.run {
                insertBefore("""{
                           com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor.INSTANCE.captureEvent(@1, @2, @3);
                    }""".toJavassist())
            }
        }

        webAppClazz.writeFile(classDestination.absolutePath)
    }
}
