package com.fyber.fairbid.plugin

// The mediation networks whose jars the transform rewrites.
enum class MediationNetwork {
    APPLOVIN,
    FAIRBID,
    IRONSOURCE,
    UNITYADS,
}
