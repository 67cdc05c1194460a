/*
 * Runs the example's transform over the inputs named by the system property "app" and inspects the
 * outputs with Javassist. The tests expect the app's classes and non-network jars to be copied
 * unchanged, AppLovin and FairBid classes to be rewritten, and a jar whose injection fails to be
 * copied byte for byte. They also check shouldProcess's matching rules. outputs is lazy, so every
 * test shares one run, made on first use. The later-build test starts a second run in the same
 * JVM.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector.TpnInfo
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import com.fyber.fairbid.plugin.example.Content
import com.fyber.fairbid.plugin.example.transform
import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javassist.ClassPool
import javassist.CtField
import javassist.bytecode.Descriptor
import javassist.expr.ExprEditor
import javassist.expr.MethodCall
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The class [className] as it stands in [path], a directory or a jar.
fun classIn(path: File, className: String) = ClassPool(true).apply { appendClassPath(path.path) }.get(className)

// The calls that each method of a class under [dir] makes, in order, keyed by name and parameters.
fun calls(dir: File, className: String) = classIn(dir, className)
    .declaredMethods.associate { method ->
        val calls = mutableListOf<String>()
        // The editor replaces nothing; it only records each call site's class and method, in
        // bytecode order.
        method.instrument(object : ExprEditor() {
            override fun edit(call: MethodCall) {
                calls += "${call.className}.${call.methodName}"
            }
        })
        // Descriptor.toString turns the descriptor into a readable parameter list, giving keys
        // such as "adClicked(java.lang.String)".
        method.name + Descriptor.toString(method.signature) to calls
    }

// Runs the example's first shipped run: the app's classes, two other libraries, AppLovin, the
// fairbid-sdk jar and an IronSource jar that lacks its classes.
class FairBidTransformerTest {

    companion object {
        val inputs = System.getProperty("app").split(" ")
        /**
         * Built once, when a test first reads it, so all tests here check the same run.
         */
        val outputs by lazy { transform(File("target/test-out/app"), inputs) }

        /**
         * Matches coordinates by prefix or a file path by suffix, then keeps what follows "="; a
         * plain jar with no "=" is returned whole.
         */
        fun input(name: String) = File(inputs.first { it.startsWith(name) || it.endsWith(name) }.substringAfter("="))
    }

    @Test
    fun `the app's classes are copied unchanged`() {
        // ISO_8859_1 maps each byte to one char, so any changed byte makes the maps differ.
        val tree = { dir: File -> dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).path to it.readText(Charsets.ISO_8859_1) } }
        // The directory input has no "=", so its output is keyed by its file name, "classes".
        assertEquals(tree(input("target/classes")), tree(outputs.getValue("classes")))
    }

    @Test
    fun `a jar of no network is copied unchanged`() {
        listOf("annotations-13.0.jar", "javassist-3.30.2-GA.jar").forEach {
            assertArrayEquals(input(it).readBytes(), outputs.getValue(it).readBytes())
        }
    }

    @Test
    fun `AppLovin's ad display hands the ad to the interceptor first, and the jar is written unzipped`() {
        // transform checks the DIRECTORY location before JAR, so this is the unzipped output.
        val dir = outputs.getValue("com.applovin:applovin-sdk:11.3.2")
        val display = calls(dir, "com.applovin.impl.sdk.utils.j")
            .getValue("a(com.applovin.sdk.AppLovinAdDisplayListener,com.applovin.sdk.AppLovinAd)")
        // The first call reads the full response; the second hands it to the interceptor before
        // anything else in the method runs.
        assertEquals(
            listOf(
                "com.applovin.impl.sdk.ad.AppLovinAdImpl.getOriginalFullResponse",
                "com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor.processAd",
            ),
            display.take(2),
        )
        // An untouched class also lies in the directory, so the whole jar was unpacked, not only
        // the rewritten class.
        assertTrue(File(dir, "com/applovin/sdk/AppLovinSdk.class").isFile)
    }

    @Test
    fun `FairBid gains the plug-in's version`() {
        val fairBid = classIn(outputs.getValue("com.fyber:fairbid-sdk:3.26.0"), "com.fyber.FairBid")
        // The expected value matches the version in the declared coordinates, 3.26.0.
        assertEquals("3.26.0", fairBid.getDeclaredField("SDK_PLUGIN_VERSION").constantValue)
    }

    @Test
    fun `a later build in the same JVM rewrites the new fairbid-sdk jar, not the class of the earlier one`() {
        // Reading outputs forces the first run, so the second one follows it in the same JVM.
        outputs // the earlier build
        val newer = File("target/test-out/fairbid-sdk-3.27.0.jar")
        val fairBid = classIn(input("fairbid-sdk.jar"), "com.fyber.FairBid")
        // The extra field marks this class, so its presence in the output shows which jar was
        // read.
        fairBid.addField(CtField.make("static int newer;", fairBid))
        JarOutputStream(newer.outputStream()).use { it.putNextEntry(JarEntry("com/fyber/FairBid.class")); it.write(fairBid.toBytecode()) }
        val output = transform(File("target/test-out/newer"), listOf("com.fyber:fairbid-sdk:3.27.0=$newer")).values.single()
        val rewritten = classIn(output, "com.fyber.FairBid")
        // Field order shows the new jar's class, with its "newer" field, gained
        // SDK_PLUGIN_VERSION, rather than the class from the earlier run.
        assertEquals(listOf("newer", "SDK_PLUGIN_VERSION"), rewritten.declaredFields.map { it.name })
    }

    @Test
    fun `a jar whose injection fails is copied unchanged instead`() {
        val output = outputs.getValue("com.ironsource.sdk:mediationsdk:7.2.1")
        // The JAR location exists and the DIRECTORY one does not, so the jar was copied rather
        // than unpacked.
        assertEquals("jar", output.extension)
        assertArrayEquals(input("com.ironsource.sdk:mediationsdk").readBytes(), output.readBytes())
    }

    @Test
    fun `a jar is a network's by its coordinates or file name, a release jar only for fairbid-sdk`() {
        val fairBid = listOf(TpnInfo("fairbid-sdk", "3.26.0", "com.fyber"))
        val unityAds = listOf(TpnInfo("unity-ads", "4.2.1", "com.unity3d.ads"))
        assertTrue(Content("com.fyber:fairbid-sdk:3.26.0", File("classes.jar")).shouldProcess(fairBid))
        // Coordinates must match in version too: 3.25.0 is rejected against the declared 3.26.0.
        assertFalse(Content("com.fyber:fairbid-sdk:3.25.0", File("classes.jar")).shouldProcess(fairBid))
        // The name "classes.jar" gives no coordinates, so the file name decides.
        assertTrue(Content("classes.jar", File("fairbid-sdk-3.26.0.jar")).shouldProcess(fairBid))
        // A fairbid-sdk release jar is accepted even though its version, 3.25.0, differs from the
        // declared 3.26.0.
        assertTrue(Content("classes.jar", File("fairbid-sdk-release-3.25.0.jar")).shouldProcess(fairBid))
        // A release jar of another network is rejected.
        assertFalse(Content("classes.jar", File("unity-ads-release-4.2.1.jar")).shouldProcess(unityAds))
    }
}
