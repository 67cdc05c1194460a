/*
 * Rewrites third-party mediation SDK jars during an Android build, as a Gradle transform over the
 * full project's jars and directories. transform first collects the referenced inputs, clears old
 * outputs, and builds one Javassist class pool from the boot classpath, the referenced inputs and
 * all inputs. It then copies each input directory unchanged. For each jar, it either hands an
 * unzipped copy to the first injector whose network matches the jar, or copies the jar as it is.
 * Any failure inside an injector falls back to the plain copy, so a failing jar still reaches the
 * output unchanged.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.mediation.AppLovinInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.FairBidInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.IronSourceInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.UnityAdsInjector
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import java.io.File
import java.io.IOException
import javassist.CannotCompileException
import javassist.ClassPool
import javassist.NotFoundException
import org.gradle.api.Project
import org.gradle.kotlin.dsl.support.unzipTo

/**
 * project supplies the logger, android supplies the boot classpath, and tpnInfoCollector supplies
 * the per-network info that decides which jar an injector claims.
 */
class FairBidTransformer(
    private val project: Project,
    private val android: BaseExtension,
    private val tpnInfoCollector: TpnInfoCollector,
) : Transform() {

    // Bytecode injectors, keyed by the mediation network whose jar they rewrite.
    private val transformers = setOf(
        MediationNetwork.APPLOVIN to AppLovinInjector::transform,
        MediationNetwork.FAIRBID to FairBidInjector::transform,
        MediationNetwork.IRONSOURCE to IronSourceInjector::transform,
        MediationNetwork.UNITYADS to UnityAdsInjector::transform,
    )

    override fun getName(): String = "FairBidTransformer"

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> = TransformManager.CONTENT_JARS

    /**
     * Not incremental, so every run reprocesses all inputs, which is why transform wipes the
     * output provider before writing anything.
     */
    override fun isIncremental(): Boolean = false

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT

    /**
     * Referenced scopes are read only: their jars and directories feed the class pool for lookups
     * but are never written to the output.
     */
    override fun getReferencedScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
    )


    override fun transform(transformInvocation: TransformInvocation) {
        val referencedJarInputs = mutableListOf<File>()
        val referencedDirInputs = mutableListOf<File>()
        transformInvocation.referencedInputs.forEach {
            referencedJarInputs.addAll(it.jarInputs.map { it.file })
            referencedDirInputs.addAll(it.directoryInputs.map { it.file })
        }

        transformInvocation.outputProvider.deleteAll()

        // ClassPool(true) starts with the system class path. Each insertClassPath below puts its
        // entry at the head of the search path, so entries inserted later (the transform's own
        // inputs) are searched before referenced inputs and boot classes.
        val pool = ClassPool(true)
        project.logger.info("$name - Setting up class pool")

        android.bootClasspath.forEach {
            pool.insertClassPath(it.absolutePath)
        }
        referencedJarInputs.forEach {
            pool.insertClassPath(it.absolutePath)
        }
        referencedDirInputs.forEach {
            pool.insertClassPath(it.absolutePath)
        }
        // Inputs are processed in parallel, and a network's injected code names classes of other
        // inputs (fairbid-sdk's interceptors), so every jar and directory is in the pool before any
        // injector runs.
        transformInvocation.inputs.flatMap { it.jarInputs + it.directoryInputs }.forEach {
            pool.insertClassPath(it.file.absolutePath)
        }

        transformInvocation.inputs.forEach {

            it.directoryInputs.parallelStream().forEach { inputDirectory ->
                project.logger.info("$name - Processing directory $inputDirectory")

                val outputDir = transformInvocation.outputProvider.getContentLocation(
                    inputDirectory.name,
                    inputDirectory.contentTypes,
                    inputDirectory.scopes,
                    Format.DIRECTORY
                )
                try {
                    // Directories get no injection and are copied to their output location as they
                    // are; an IO failure is rethrown and stops the transform.
                    inputDirectory.file.copyRecursively(outputDir, overwrite = true)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }

            it.jarInputs.parallelStream().forEach { jarInput ->
                project.logger.info("$name - Processing jar $jarInput")

                val targetJar = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name,
                    jarInput.contentTypes,
                    jarInput.scopes,
                    Format.JAR
                )

                // Same name, types and scopes as targetJar but in directory format: an injected
                // jar reaches the output as these extracted classes instead of as a jar.
                val workingDir = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name,
                    jarInput.contentTypes,
                    jarInput.scopes,
                    Format.DIRECTORY
                )
                try {
                    // setOf keeps insertion order, so a jar matching several networks is handled
                    // only by the first listed injector, AppLovin before FairBid, IronSource and
                    // Unity Ads. With no match, the elvis branch copies the jar unchanged.
                    transformers
                        .firstOrNull {
                            val info = tpnInfoCollector.getTpnInfoFor(it.first)
                            jarInput.shouldProcess(info)
                        }?.let { (mediationNetwork, transformFunction) ->
                            project.logger.info("$name - Found transformer for $mediationNetwork")
                            unzipTo(workingDir, jarInput.file)
                            // Runs on a parallel stream thread, with the single pool shared by
                            // every jar being processed at the same time.
                            transformFunction(pool, workingDir)
                        }
                        ?: jarInput.file.copyTo(targetJar, overwrite = true)
                } catch (e: CannotCompileException) {
                    project.logger.error("$name - Error when injecting code - ${e.message}", e)
                    // Removing the partly extracted or rewritten workingDir before copying the
                    // original jar leaves only one form of this jar in the output, not both.
                    workingDir.deleteRecursively()
                    jarInput.file.copyTo(targetJar, overwrite = true)
                } catch (e: NotFoundException) {
                    project.logger.error(
                        "$name - Error when looking for a class in the transformer - ${e.message}",
                        e
                    )
                    workingDir.deleteRecursively()
                    jarInput.file.copyTo(targetJar, overwrite = true)
                } catch (e: Exception) {
                    project.logger.error("$name - Error in the transformer - ${e.message}", e)
                    workingDir.deleteRecursively()
                    jarInput.file.copyTo(targetJar, overwrite = true)
                }
            }
        }
    }
}
