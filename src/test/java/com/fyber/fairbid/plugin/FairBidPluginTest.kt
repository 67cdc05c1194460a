/*
 * Builds app projects with the example's androidProject and checks that applying the plug-in
 * registers one FairBidTransformer and that TpnInfoCollector picks out each network's declared
 * modules.
 */
package com.fyber.fairbid.plugin

import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.adtransparency.FairBidTransformer
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector.TpnInfo
import com.fyber.fairbid.plugin.example.androidProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FairBidPluginTest {

    @Test
    fun `applying the plug-in registers one FairBidTransformer`() {
        val transforms = androidProject().extensions.getByType(BaseExtension::class.java).transforms
        // Counting only FairBidTransformer instances lets other registered transforms sit beside
        // it without failing the check.
        assertEquals(1, transforms.count { it is FairBidTransformer })
    }

    @Test
    fun `a network gets the declared modules that map to it and no others`() {
        val project = androidProject(
            "com.applovin:applovin-sdk:11.3.2",
            "com.applovin:applovin-mediation:1.0.0",
            "com.unity3d.ads:unity-ads:4.2.1",
            "com.google.code.gson:gson:2.8.9",
        )
        val collector = TpnInfoCollector(project)
        // applovin-mediation shares the com.applovin group, but its group:name is not the mapped
        // com.applovin:applovin-sdk, so only the sdk is expected.
        assertEquals(listOf(TpnInfo("applovin-sdk", "11.3.2", "com.applovin")), collector.getTpnInfoFor(MediationNetwork.APPLOVIN))
        assertEquals(listOf(TpnInfo("unity-ads", "4.2.1", "com.unity3d.ads")), collector.getTpnInfoFor(MediationNetwork.UNITYADS))
        // No IronSource module is declared, so the list is empty.
        assertEquals(emptyList<TpnInfo>(), collector.getTpnInfoFor(MediationNetwork.IRONSOURCE))
    }
}
