package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import org.gradle.api.Project

/**
 * Finds the mediation modules that the app project declares as dependencies, in any configuration.
 * They are read once, on the transform's first call, so dependencies declared after the plug-in is
 * applied count too.
 */
class TpnInfoCollector(private val project: Project) {

    data class TpnInfo(val name: String, val version: String?, val group: String?)

    private val mediationModules by lazy {
        project.configurations
            .flatMap { it.dependencies }
            .filter { it.isFairBidMediation() }
            .map { TpnInfo(it.name, it.version, it.group) }
            .distinct()
    }

    fun getTpnInfoFor(network: MediationNetwork): List<TpnInfo> =
        mediationModules.filter { "${it.group}:${it.name}" == TpnMappings.tpnToPackage[network] }
}
