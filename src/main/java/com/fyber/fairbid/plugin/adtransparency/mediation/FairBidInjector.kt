/*
 * Adds a private static final String constant named SDK_PLUGIN_VERSION to com.fyber.FairBid while
 * that class is not frozen, then writes the class under classDestination.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import java.io.File
import javassist.ClassPool
import javassist.CtField

internal object FairBidInjector {

    internal fun transform(
        pool: ClassPool,
        classDestination: File
    ) {

        val clazz = pool.get("com.fyber.FairBid")

        if (!clazz.isFrozen) {
                clazz.addField(
                    CtField.make(
                        "private static final String SDK_PLUGIN_VERSION = \"3.26.0\";",
                        clazz
                    )
                )
        }

        clazz.writeFile(classDestination.absolutePath)
    }
}
