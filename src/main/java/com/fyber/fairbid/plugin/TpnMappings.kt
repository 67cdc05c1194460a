/*
 * Maps each MediationNetwork to the group:name of its module, which TpnInfoCollector compares with
 * declared dependencies.
 */
package com.fyber.fairbid.plugin

object TpnMappings {

    // Each network's module, as "group:name".
    val tpnToPackage = mapOf(
        MediationNetwork.APPLOVIN to "com.applovin:applovin-sdk",
        MediationNetwork.FAIRBID to "com.fyber:fairbid-sdk",
        MediationNetwork.IRONSOURCE to "com.ironsource.sdk:mediationsdk",
        MediationNetwork.UNITYADS to "com.unity3d.ads:unity-ads",
    )
}
