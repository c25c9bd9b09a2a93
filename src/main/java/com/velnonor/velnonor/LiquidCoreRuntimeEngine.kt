/*
 * Hosts a JavaScript runtime in a LiquidCore JSContext and bridges strings between it and a native
 * host. The calls need this order: prepareEnvironment creates the context and registers native
 * functions, insertShims defines console and crypto on top of them, and the runtime bundle (read
 * from a raw resource) is then evaluated. After that, runtimeBundleDidLoad looks up the bundle's
 * postMessageToRuntime. From then on, postMessage sends strings into JavaScript, and JavaScript
 * replies through postMessageToMain to host.
 */
package com.velnonor.velnonor

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import java.security.SecureRandom
import org.liquidplayer.javascript.JSContext
import org.liquidplayer.javascript.JSFunction
import org.liquidplayer.javascript.JSInt8Array
import org.liquidplayer.javascript.JSObject
import org.liquidplayer.javascript.JSTypedArray
import org.liquidplayer.javascript.JSValue

class LiquidCoreRuntimeEngine(
    private val reactContext: ReactApplicationContext,
    private val isEmulator: Boolean,
) : RuntimeEngine {
    private val tag = "LiquidCoreRuntimeEngine"
    /**
     * Null until prepareEnvironment runs, so evaluate, insertShims or runtimeBundleDidLoad called
     * earlier throws a NullPointerException through the !! operator.
     */
    private var jsContext: JSContext? = null
    /**
     * Stays null until runtimeBundleDidLoad finds the bundle's entry point, so postMessage before
     * then does nothing.
     */
    private var sendMessageToRuntimeFunction: JSFunction? = null
    private val secureRandom = SecureRandom()
    /**
     * Receives every string the script passes to postMessageToMain; while null, those messages are
     * dropped.
     */
    override var host: RuntimeEngineHost? = null

    /**
     * Read once on first access and then cached; use closes the resource stream even if reading
     * fails.
     */
    override val runtimeBundleContents: String by lazy {
        Log.i(tag, "babelified runtime bundle loaded from file system")
        reactContext.applicationContext.resources
            .openRawResource(R.raw.runtime).bufferedReader().use {
                it.readText()
            }
    }

    // Browser-like globals plus console and crypto bindings to the native functions registered in prepareEnvironment.
    private val shims = """
        const __TEST__ = false;
        const global = this;
        const window = { document: {}};
        const document = {};
        self = window;
        const APP_INFO = {
            bundleId: "${reactContext.packageName}",
        };

        const console = {
          log: (...arguments) => consoleLog(...arguments),
          debug: (...arguments) => consoleLog(...arguments),
          info: (...arguments) => consoleInfo(...arguments),
          warn: (...arguments) => consoleError(...arguments),
          error: (...arguments) => consoleError(...arguments),
          time: (...arguments) => consoleTime(...arguments),
          timeEnd: (...arguments) => consoleTimeEnd(...arguments)
        };
        const crypto = {getRandomValues: cryptoGetRandomValues};
    """

    /**
     * Each JSFunction subclass passes its own method name to the constructor, and LiquidCore calls
     * that method with the JavaScript arguments when the global is invoked.
     */
    override fun prepareEnvironment() {
        jsContext = JSContext().apply {
            // Exceptions raised while scripts run in this context come here and are logged with
            // their JavaScript stack.
            setExceptionHandler { exception ->
                Log.e(
                    "LiquidCoreRuntime",
                    "Got unexpected exception exception:$exception\n${exception.error.stack()}",
                    exception
                )
            }

            property("consoleLog", object : JSFunction(this, "consoleLog") {
                fun consoleLog(vararg arguments: JSValue) {
                    Log.d(tag, "LOG: ${arguments.joinToString(",") { it.toString() }}")
                }
            })

            property("consoleInfo", object : JSFunction(this, "consoleInfo") {
                fun consoleInfo(vararg arguments: JSValue) {
                    Log.i(tag, "INFO: ${arguments.joinToString(",") { it.toString() }}")
                }
            })

            property("consoleWarn", object : JSFunction(this, "consoleWarn") {
                fun consoleWarn(vararg arguments: JSValue) {
                    Log.w(tag, "WARN: ${arguments.joinToString(",") { it.toString() }}")
                }
            })

            property("consoleError", object : JSFunction(this, "consoleError") {
                fun consoleError(vararg arguments: JSValue) {
                    Log.w(tag, "ERROR: ${arguments.joinToString(",") { it.toString() }}")
                }
            })

            property("consoleTime", object : JSFunction(this, "consoleTime") {
                fun consoleTime(vararg arguments: JSValue) {
                    Log.w(tag, "TIME: ${arguments.joinToString(",") { it.toString() }}")
                }
            })

            property("consoleTimeEnd", object : JSFunction(this, "consoleTimeEnd") {
                fun consoleTimeEnd(vararg arguments: JSValue) {
                    Log.w(tag, "TIME_END: ${arguments.joinToString(",") { it.toString() }}")
                }
            })

            // This is the only path from JavaScript to native code: the argument is stringified
            // and handed to host.
            property("postMessageToMain", object : JSFunction(this, "postMessageToMain") {
                fun postMessageToMain(arguments: JSValue) {
                    host?.postMessage(arguments.toString())
                }
            })

            // Backs crypto.getRandomValues in the shims; JavaScript gets back the same array
            // object it passed in.
            property("cryptoGetRandomValues", object : JSFunction(this, "cryptoGetRandomValues") {
                fun cryptoGetRandomValues(arguments: JSObject) =
                    cryptoGetRandomValuesInternal(arguments)
            })

            property("bundleId", reactContext.packageName)
            property("packageName", "com.example.app")
        }

        Log.i(tag, "prepared")
    }

    // Overwrites the typed array's bytes in place with secure random values and returns the same array.
    private fun cryptoGetRandomValuesInternal(arguments: JSObject): JSValue {
        val typedArray = JSTypedArray.from(arguments)
        val typedArrayBuffer = typedArray.buffer()
        // Viewing the buffer as signed bytes covers any element type. For example, a Uint32Array
        // of length 4 has byteLength 16, so the view and byteArray both hold 16 bytes.
        val int8Array = JSInt8Array(typedArrayBuffer, typedArray.byteOffset(), typedArray.byteLength())
        val byteArray = ByteArray(int8Array.size())
        secureRandom.nextBytes(byteArray)
        // Writing through the view changes the shared buffer, so the caller's array sees the
        // random bytes.
        for (i in 0 until int8Array.size()) {
            int8Array.set(i, byteArray[i])
        }
        return arguments
    }

    override fun insertShims() {
        // Must follow prepareEnvironment because the shim reads cryptoGetRandomValues while it
        // runs, and that global has to exist by then.
        evaluate(shims)
        Log.i(tag, "inserted shims")
    }

    override fun evaluate(javascript: String) {
        jsContext!!.evaluateScript(javascript)
    }

    override fun runtimeBundleDidLoad() {
        // Works only after the bundle has been evaluated and has defined a global
        // postMessageToRuntime.
        sendMessageToRuntimeFunction = jsContext!!.property("postMessageToRuntime").toFunction()
        if (sendMessageToRuntimeFunction == null) {
            Log.e(tag, "failed to find postMessageToRuntime after executing runtime bundle")
        }
        Log.i(tag, "runtime bundle loaded")
    }

    override fun postMessage(message: String) {
        // Calls the function with no this object and the message as its single string argument.
        sendMessageToRuntimeFunction?.call(null, message)
    }

    override fun destroy() {
        // Only detaches the host, so later messages from JavaScript are dropped; the context
        // itself stays assigned.
        host = null
        Log.i(tag, "destroyed")
    }
}
