// Stand-in for unzipTo of Gradle's kotlin-dsl jar, which no registry serves; a Gradle build supplies
// the real one, so it is kept out of the plug-in's jar.
package org.gradle.kotlin.dsl.support

import java.io.File
import java.util.zip.ZipFile

fun unzipTo(outputDirectory: File, zipFile: File) {
    ZipFile(zipFile).use { zip ->
        zip.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
            val file = File(outputDirectory, entry.name).apply { parentFile.mkdirs() }
            zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
        }
    }
}
