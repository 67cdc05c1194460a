/*
 * Helpers that turn placeholders in injected source into Javassist syntax, map class file paths to
 * class names, and match jars and dependencies against tracked modules.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.TpnMappings
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.component.ComponentIdentifier
import java.io.File

// "@n" placeholders become Javassist's "$n" parameter references
internal fun String.toJavassist() = replace("@", "$")

/**
 * Expects a path relative to the classes root, so com/a/B.class becomes com.a.B; both separator
 * styles are handled.
 */
internal fun File.toClassname(): String = path
    .replace("/", ".")
    .replace("\\", ".")
    .removeSuffix(".class")

internal fun File.isClassfile() = isFile && path.endsWith(".class")

/**
 * A jar matches if its file name contains name-version, if its Gradle name is group:name:version,
 * or if it is a com.fyber fairbid-sdk release jar; a null file gives false.
 */
internal fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>) = file?.let { file ->
    list.any { module ->
        file.name.contains("${module.name}-${module.version}") ||
                name == "${module.group}:${module.name}:${module.version}" ||
                file.name.matches(Regex(".*${module.name}-release.*\\.jar")) && module.name == "fairbid-sdk" && module.group == "com.fyber"
    }
} ?: false


internal fun Dependency.isFairBidMediation() = TpnMappings.tpnToPackage.values.contains("$group:$name")

internal fun ComponentIdentifier.isFairBidMediation() = TpnMappings.tpnToPackage.values.any { displayName.startsWith(it) }
