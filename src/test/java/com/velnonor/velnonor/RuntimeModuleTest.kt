/*
 * Tests the runtime module, which runs a script engine beside the app, either headless or in a
 * WebView, and passes messages both ways. Answers reach JavaScript as
 * VelnonorPostRuntimeMessageToMain events, which TestEvents collects.
 */
package com.velnonor.velnonor

import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RuntimeModuleTest {
  private lateinit var app: ActivityController<MainActivity>
  private lateinit var runtime: RuntimeModule
  private lateinit var events: TestEvents

  @Before
  fun launch() {
    app = launchApp()
    runtime = app.get().module("RuntimeModule")
    events = TestEvents(app.get().reactContext)
  }

  /**
   * Keeps only the runtime's answers and drops any other events the app emits.
   */
  private fun messages() = events.emitted.filter { it.first == "VelnonorPostRuntimeMessageToMain" }.map { it.second }

  private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

  @Test
  fun headlessRuntimeAnswersThroughTheEvent() {
    // The posted text comes back unchanged as the event's data once the main looper runs.
    runtime.initializeRuntimeEngine("headless")
    runtime.postMessageToRuntime("{\"ping\":1}")
    idleMain()
    assertEquals(listOf("{\"ping\":1}"), messages())
  }

  @Test
  fun headlessShimsRunAndScriptErrorsReachTheHandler() {
    val messages = mutableListOf<String>()
    val engine = LiquidCoreRuntimeEngine(app.get().reactContext as ReactApplicationContext, false)
    engine.host = object : RuntimeEngineHost {
      override fun postMessage(message: String) {
        messages += message
      }
    }
    // The script below uses crypto, console.log and postMessageToMain, which these two calls must
    // set up in this order.
    engine.prepareEnvironment()
    engine.insertShims()
    engine.evaluate("const a = crypto.getRandomValues(new Uint32Array(4)); console.log('filled', a.length); postMessageToMain(a.join(','))")
    // console.log goes to the engine's tag with a LOG prefix and its arguments joined by a comma.
    assertEquals(listOf("LOG: filled,4"), logged("LiquidCoreRuntimeEngine").filter { it.startsWith("LOG") })
    assertTrue(logged("LiquidCoreRuntime").isEmpty())
    val values = messages.single().split(",")
    assertEquals(4, values.size)
    // The array starts as zeros, so one nonzero value shows the random fill ran.
    assertTrue(values.any { it != "0" })

    // A script error is logged under LiquidCoreRuntime, and the engine keeps evaluating later
    // scripts.
    engine.evaluate("undefinedFunction()")
    engine.evaluate("postMessageToMain('still running')")
    assertTrue(logged("LiquidCoreRuntime").single().contains("undefinedFunction"))
    assertEquals("still running", messages.last())
  }

  @Test
  fun reinitializingReplacesTheEngineAndUnknownTypesAreRefused() {
    runtime.initializeRuntimeEngine("headless")
    runtime.initializeRuntimeEngine("headless")
    // Initializing twice destroys the first engine exactly once.
    assertEquals(1, logged("LiquidCoreRuntimeEngine").count { it == "destroyed" })

    // An unknown type throws, but the engine already running keeps answering.
    assertThrows(IllegalArgumentException::class.java) { runtime.initializeRuntimeEngine("jsc") }
    runtime.postMessageToRuntime("\"after\"")
    idleMain()
    assertEquals(listOf("\"after\""), messages())
  }

  @Test
  fun hostDestroyDropsTheEngine() {
    runtime.initializeRuntimeEngine("headless")
    // Destroying the host must drop the engine, so later posts go unanswered.
    app.pause().stop().destroy()
    runtime.postMessageToRuntime("\"dropped\"")
    idleMain()
    assertTrue(messages().isEmpty())
  }

  @Test
  fun webViewRuntimeEvaluatesShimsAndBundleAndPassesPageMessages() {
    val looper = ShadowLooper.shadowMainLooper()
    // Each task is one step: adding the WebView to the activity content, evaluating the shims,
    // then evaluating the bundle.
    runtime.initializeRuntimeEngine("webview")
    looper.runOneTask()
    val content = app.get().findViewById<ViewGroup>(android.R.id.content)!!
    // The runtime WebView is the newest child of the content view.
    val webView = content.getChildAt(content.childCount - 1) as WebView
    looper.runOneTask()
    assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.postMessageToMain = function"))
    looper.runOneTask()
    assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("function postMessageToRuntime"))

    // The page reaches the app through this JavaScript interface, and its messages come out as
    // events.
    val handler = shadowOf(webView).getJavascriptInterface("postMessageToMainHandler") as WebViewRuntimePostMessageToMainHandler
    handler.postMessage("from page")
    idleMain()
    assertEquals(listOf("from page"), messages())
  }
}
