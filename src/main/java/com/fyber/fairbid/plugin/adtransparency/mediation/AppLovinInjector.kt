/*
 * Rewrites one AppLovin SDK class from the Javassist pool so that its method
 * a(AppLovinAdDisplayListener, AppLovinAd) first passes the ad's original full JSON response to
 * AppLovinInterceptor, then writes that class file under the destination directory.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import java.io.File
import javassist.ClassPool

internal object AppLovinInjector {

    internal fun transform(
        pool: ClassPool,
        classDestination: File
    ) {
        // Javassist freezes a class once writeFile has run, so a repeated call on the same pool
        // skips this block and never injects twice.
        val listenerCallbacksClazz = pool.get("com.applovin.impl.sdk.utils.j")

        if (!listenerCallbacksClazz.isFrozen) {

            val adDisplayedMethod = listenerCallbacksClazz.getDeclaredMethod(
                "a",
                arrayOf(
                    pool.get("com.applovin.sdk.AppLovinAdDisplayListener"),
                    pool.get("com.applovin.sdk.AppLovinAd")
                )
            )

            // @2 is the AppLovinAd argument; ads of any other type reach the original method body
            // without being intercepted.
            adDisplayedMethod?.insertBefore("""
                if (@2 instanceof com.applovin.impl.sdk.ad.AppLovinAdImpl) {
                    com.applovin.impl.sdk.ad.AppLovinAdImpl castAd = (com.applovin.impl.sdk.ad.AppLovinAdImpl) @2;
                    org.json.JSONObject fullResponse = castAd.getOriginalFullResponse();
                    com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor.INSTANCE.processAd(fullResponse);
                }
            """.trimIndent().toJavassist())
        }

        listenerCallbacksClazz.writeFile(classDestination.absolutePath)
    }
}
