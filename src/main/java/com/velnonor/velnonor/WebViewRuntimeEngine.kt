/*
 * Runs the runtime bundle inside a zero-sized WebView added to the current activity. All WebView
 * work is posted to one main-looper handler, so prepare, shims, bundle and later evaluations run
 * in call order. Incoming messages are delivered by evaluating a script that calls the page's
 * postMessageToRuntime. Outgoing ones pass from window.postMessageToMain through the JavaScript
 * interface object to the host.
 */
package com.velnonor.velnonor

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView

import com.facebook.react.bridge.ReactApplicationContext

/**
 * A wrapper around a WebView that is used for executing the runtime bundle.
 */
class WebViewRuntimeEngine(
  private val reactContext: ReactApplicationContext,
  private val isEmulator: Boolean
) : RuntimeEngine {

  /**
   * The interface object, not this engine, is what page scripts call, so it needs the same host.
   */
  override var host: RuntimeEngineHost? = null
    set(value) {
      field = value
      postMessageToMainHandler.host = value

      Log.i(tag, "host set")
    }

  private lateinit var webView: WebView
  private val tag = "WebViewRuntimeEngine"
  private val handler = Handler(Looper.getMainLooper())
  private val postMessageToMainHandler = WebViewRuntimePostMessageToMainHandler()
  /**
   * The raw resource is read once, on whichever thread first accesses it.
   */
  override val runtimeBundleContents: String by lazy {
    Log.i(tag, "runtime bundle loaded from file system")
    reactContext.applicationContext.resources.openRawResource(R.raw.runtime_no_babel)
      .bufferedReader()
      .use { it.readText() }
  }

  /**
   * postMessageToMain checks for the injected interface first, so calls made without it are
   * dropped.
   */
  private val shims = """
      (function(){
          window.__TEST__ = false;
          window.global = this;
          window.bundleId = '${reactContext.packageName}';
          window.packageName = '${reactContext.packageName}';
          window.postMessageToMain = function (message) {
              if (window.postMessageToMainHandler) {
                  window.postMessageToMainHandler.postMessage(message);
              }
          };
          window.APP_INFO = {
              bundleId: '${reactContext.packageName}'
          };
          return true;
      })()
    """

  override fun prepareEnvironment() {
    handler.post {
      webView = WebView(reactContext)
      webView.settings.javaScriptEnabled = true
      // This is a static switch, so it applies to every WebView in the process.
      WebView.setWebContentsDebuggingEnabled(false)

      webView.addJavascriptInterface(
        postMessageToMainHandler,
        "postMessageToMainHandler"
      )

      // Zero-by-zero layout keeps the view invisible; with no current activity it is never
      // attached.
      reactContext.currentActivity?.addContentView(
        webView,
        ViewGroup.LayoutParams(0, 0)
      )

      Log.i(tag, "prepared")
    }
  }

  override fun insertShims() {
    evaluate(shims)

    Log.i(tag, "inserted shims")
  }

  override fun runtimeBundleDidLoad() {
    Log.i(tag, "runtime bundle loaded")
  }

  override fun evaluate(javascript: String) {
    handler.post {
      webView.evaluateJavascript(javascript) { s ->
        Log.d(tag, "result of evaluate: $s")
      }
    }
  }

  override fun postMessage(message: String) {
    // The message is inserted as a raw JavaScript expression, so it must be valid script, e.g.
    // JSON text {"a":1}, which JSON.stringify turns back into the string {"a":1} for the page.
    val postMessageScript = """
          (function() {
              postMessageToRuntime(JSON.stringify($message));
              return true;
          })()
        """
    evaluate(postMessageScript)
  }

  override fun destroy() {
    // Posting queues teardown after any evaluations already waiting on the handler.
    handler.post {
      webView.removeJavascriptInterface("postMessageToMainHandler")
      webView.removeAllViews()
      (webView.parent as? ViewGroup)?.removeView(webView)
      webView.destroy()
      Log.i(tag, "destroyed")
    }
  }
}
