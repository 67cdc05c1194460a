/*
 * Instruments four IronSource controller classes from the Javassist pool so that web-view traffic
 * reaches IronSourceInterceptor before each original method body runs. A JavaScript bridge named
 * FairBidBridge is registered before secured communication is set up. Injected scripts, finished
 * page loads, @JavascriptInterface calls and controller messages are each forwarded with the class
 * name, the method name and their arguments. Each class is edited only while it is not frozen, so
 * a repeated call on the same pool changes nothing. All four classes are then written to the
 * destination directory, whether or not they were edited.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import java.io.File
import javassist.ClassPool

/**
 * Matched by name alone, so every overload of a matching method is instrumented.
 */
private const val CREATE_SECURED_COMMUNICATION_METHOD_NAME = "createSecuredCommunication"
private const val INJECT_JAVASCRIPT_METHOD_NAME = "injectJavascript"
private const val ON_PAGE_FINISHED_METHOD_NAME = "onPageFinished"
private const val MESSAGE_HANDLER_METHOD_NAME = "messageHandler"
private const val JAVASCRIPT_INTERFACE_ANNOTATION = "android.webkit.JavascriptInterface"

internal object IronSourceInjector {

    internal fun transform(
        pool: ClassPool,
        classDestination: File
    ) {
        val webControllerClazz = pool.get("com.ironsource.sdk.controller.WebController")
        // The escaped dollar keeps Kotlin from reading it as a template, because the binary name
        // of an inner class joins outer and inner with a dollar.
        val webViewClientClazz = pool.get("com.ironsource.sdk.controller.WebController\$ViewClient")
        val nativeApiClazz = pool.get("com.ironsource.sdk.controller.WebController\$NativeAPI")
        val webControllerMessageHandlerClazz = pool.get("com.ironsource.sdk.controller.ControllerMessageHandler")

        if(!webControllerClazz.isFrozen) {
            webControllerClazz.declaredMethods.forEach { method ->
                when {
                    method.name == CREATE_SECURED_COMMUNICATION_METHOD_NAME -> {
                        // Here this is the WebController itself, so the bridge object is
                        // registered on it under the JavaScript name FairBidBridge.
                        method.insertBefore(
                            """{
                                this.addJavascriptInterface(new com.fyber.fairbid.adtransparency.interceptors.Interceptor.LoadListener(), "FairBidBridge");
                            }""".toJavassist()
                        )
                    }

                    method.name == INJECT_JAVASCRIPT_METHOD_NAME -> {
                        // @1 is the first argument of injectJavascript; the class and method names
                        // are spliced into the source as string literals when the plugin runs.
                        method.insertBefore(
                            """{
                                com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.injectJavascript("${webControllerClazz.name}", "${method.name}", @1, this);
                            }""".trimIndent().toJavassist()
                        )
                    }
                }
            }
        }

        if(!webViewClientClazz.isFrozen) {
            webViewClientClazz.declaredMethods.forEach { method ->
                when (method.name) {
                    ON_PAGE_FINISHED_METHOD_NAME -> {
                        // @1 and @2 are the first two arguments of each onPageFinished overload.
                        method.insertBefore(
                            """{
                                com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.onPageFinished("${webViewClientClazz.name}", "${method.name}", @1, @2);
                            }""".trimIndent().toJavassist()
                        )
                    }
                }
            }
        }

        if(!nativeApiClazz.isFrozen) {
            // hasAnnotation reads the annotation's name without loading its class: in a Gradle build
            // android.jar reaches javassist only through the pool, never a class loader.
            nativeApiClazz.declaredMethods.forEach { method ->
                if (method.hasAnnotation(JAVASCRIPT_INTERFACE_ANNOTATION)) {
                    // this$0 is the enclosing WebController instance of the inner NativeAPI class
                    method.insertBefore(
                        """{
                                com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptInterface("${nativeApiClazz.name}", "${method.name}", @1, this$0);
                            }""".trimIndent().toJavassist()
                    )
                }
            }
        }

        if(!webControllerMessageHandlerClazz.isFrozen) {
            webControllerMessageHandlerClazz.declaredMethods.forEach { method ->
                if (method.name == MESSAGE_HANDLER_METHOD_NAME) {
                    // @1 and @2 are the first two arguments of messageHandler, passed on together
                    // with the class and method names.
                    method.insertBefore(
                        """{
                                com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptMessage("${webControllerMessageHandlerClazz.name}", "${method.name}", @1, @2);
                            }""".trimIndent().toJavassist()
                    )
                }
            }
        }

        // writeFile freezes each class, which is the state that the isFrozen checks above rely on
        // when this method runs again.
        webViewClientClazz.writeFile(classDestination.absolutePath)
        nativeApiClazz.writeFile(classDestination.absolutePath)
        webControllerClazz.writeFile(classDestination.absolutePath)
        webControllerMessageHandlerClazz.writeFile(classDestination.absolutePath)
    }
}
