package com.fyber.fairbid.plugin

import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.adtransparency.FairBidTransformer
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Registers FairBidTransformer with the Android Gradle Plugin; it is applied after com.android.application.
 */
class FairBidPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val android = project.extensions.getByType(BaseExtension::class.java)
        android.registerTransform(FairBidTransformer(project, android, TpnInfoCollector(project)))
    }
}
