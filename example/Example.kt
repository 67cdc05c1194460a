// Plays the host's part, Gradle, the Android Gradle Plugin and the Android SDK, for one run of the
// transform. Arguments: OUTPUT_DIR INPUT..., each INPUT being "group:name:version=FILE" (a jar or
// .aar that the app declares), a plain jar (a library that no declared module names) or a
// directory (the app's classes).
package com.fyber.fairbid.plugin.example

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.build.gradle.internal.pipeline.TransformManager
import com.fyber.fairbid.plugin.adtransparency.FairBidTransformer
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.kotlin.dsl.support.unzipTo
import org.gradle.testfixtures.ProjectBuilder

// An app project, compileSdk 25 on the SDK stand-in in stubs/, with the plug-in applied after
// com.android.application and each of [dependencies] declared for implementation.
fun androidProject(vararg dependencies: String): Project {
    val project = ProjectBuilder.builder().withProjectDir(createTempDirectory().toFile()).build()
    File(project.projectDir, "local.properties").writeText("sdk.dir=${File("stubs/android-sdk").absolutePath}")
    project.pluginManager.apply("com.android.application")
    project.pluginManager.apply("com.fyber.fairbid.plugin")
    project.extensions.getByType(BaseExtension::class.java).compileSdkVersion(25)
    dependencies.forEach { project.dependencies.add("implementation", it) }
    return project
}

// A jar or a directory as AGP hands it to a transform.
class Content(private val name: String, private val file: File) : JarInput, DirectoryInput {
    override fun getName() = name
    override fun getFile() = file
    override fun getContentTypes() = TransformManager.CONTENT_CLASS
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> =
        mutableSetOf(if (file.isDirectory) QualifiedContent.Scope.PROJECT else QualifiedContent.Scope.EXTERNAL_LIBRARIES)
    override fun getStatus() = Status.NOTCHANGED
    override fun getChangedFiles() = mutableMapOf<File, Status>()
}

// Runs the transform that the plug-in registered over [inputs]; returns where each input's output went.
fun transform(outputDir: File, inputs: List<String>): Map<String, File> {
    val project = androidProject(*inputs.filter { "=" in it }.map { it.substringBefore("=") }.toTypedArray())
    val transform = project.extensions.getByType(BaseExtension::class.java).transforms.single { it is FairBidTransformer }
    val contents = inputs.map { input ->
        val file = File(input.substringAfter("="))
        val jar = if (file.extension == "aar") createTempDirectory().toFile().also { unzipTo(it, file) }.resolve("classes.jar") else file
        Content(if ("=" in input) input.substringBefore("=") else file.name, jar)
    }
    val folders = IntermediateFolderUtils(outputDir, TransformManager.CONTENT_CLASS, TransformManager.SCOPE_FULL_PROJECT, false)
    val outputProvider = object : TransformOutputProvider {
        override fun deleteAll() {
            outputDir.deleteRecursively()
        }

        override fun getContentLocation(
            name: String,
            types: MutableSet<QualifiedContent.ContentType>,
            scopes: MutableSet<in QualifiedContent.Scope>,
            format: Format,
        ): File = folders.getContentLocation(name, types, scopes, format)
    }
    val input = object : TransformInput {
        override fun getJarInputs(): Collection<JarInput> = contents.filter { it.file.isFile }
        override fun getDirectoryInputs(): Collection<DirectoryInput> = contents.filter { it.file.isDirectory }
    }
    transform.transform(TransformInvocationBuilder(null).addInputs(listOf(input)).addOutputProvider(outputProvider).build())
    return contents.associate { content ->
        content.name to listOf(Format.DIRECTORY, Format.JAR)
            .map { folders.getContentLocation(content.name, content.contentTypes, content.scopes, it) }
            .first { it.exists() }
    }
}

fun main(args: Array<String>) {
    val outputs = runCatching { transform(File(args[0]), args.drop(1)) }.onFailure(Throwable::printStackTrace)
    outputs.getOrNull()?.forEach { (input, output) -> println("$input -> $output") }
    // Gradle leaves a non-daemon thread behind, so the JVM is ended here.
    exitProcess(if (outputs.isSuccess) 0 else 1)
}
