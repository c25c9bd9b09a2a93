/*
 * Renders a plot inside a WebView by running JavaScript in it. Scripts go through queuedInvoke,
 * which holds them in evalQueue until the page load finishes and then posts them in order to the
 * main thread. Setup queues an error-handler script and the library script first, so any plot
 * script queued later runs after both. Setting data, layout or config queues newPlot the first
 * time and Plotly.react after that, each time with the current values of all three. Error messages
 * are appended to the page's 'error' element through the same queue.
 */
package com.velnonor.velnonor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.RawRes
import java.io.BufferedReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PlotlyView(context: Context) : FrameLayout(context) {
  private var initialized = false
  /**
   * Every evaluation is posted to this main-thread handler because WebView calls belong on that
   * thread, and posting keeps the scripts in call order.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val background: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Becomes true in onPageFinished, and the setter then flushes everything queued before the page
   * existed.
   */
  private var readyForEval: Boolean = false
    set(value) {
      field = value
      if (value) {
        flushEvalQueue()
      }
    }

  private lateinit var webView: WebView

  /**
   * The value is spliced verbatim into the script, so it must be a JavaScript literal such as JSON
   * text, and layout and config follow the same rule.
   */
  var data: String = "[]"
    set(value) {
      field = value
      applyUpdates()
    }

  var layout: String = "{}"
    set(value) {
      field = value
      applyUpdates()
    }

  var config: String = "{}"
    set(value) {
      field = value
      applyUpdates()
    }

  /**
   * Holds scripts and their callbacks in call order until readyForEval is true.
   */
  private val evalQueue: MutableList<Pair<String, (Throwable?) -> Unit>> = mutableListOf()

  init {
    setupWebView()
    setupView()
  }

  private fun setupWebView() {
    webView = WebView(context).apply {
      settings.javaScriptEnabled = true
      webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
          readyForEval = true
        }

        override fun onReceivedError(
          view: WebView?,
          request: WebResourceRequest?,
          error: WebResourceError?
        ) {
          Log.e("PlotlyView", "WebView failed: $error")
        }
      }
    }

    addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
  }

  private fun setupView() {
    queuedInvoke(errorHandlerFn) {
      it?.let {
        displayError("error setting up error handler $it")
      }
    }

    // The library source runs inside a function so its top-level names stay local, and void 0
    // makes the evaluation return undefined instead of the last expression's value.
    queuedInvoke("(function() {\n${readRawResource(R.raw.plotly_2_8_1_min)}\n})(); void 0;") {
      it?.let {
        displayError("error initializing plotly.js $it")
      }
    }
  }

  private fun flushEvalQueue() {
    for ((script, cb) in evalQueue) {
      invoke(script, cb)
    }

    evalQueue.clear()
  }

  private fun queuedInvoke(script: String, cb: (Throwable?) -> Unit) {
    if (readyForEval) {
      invoke(script, cb)
    } else {
      evalQueue.add(Pair(script, cb))
    }
  }

  private fun invoke(script: String, cb: (Throwable?) -> Unit) {
    handler.post {
      webView.evaluateJavascript(script) {
        // TODO: check for error fields here? maybe?
        cb(null)
      }
    }
  }

  /**
   * Each setter queues a full update. For example, setting data and then layout before the page
   * loads queues newPlot(data, {}, {}) and then react(data, layout, {}), and both run in that
   * order once the page finishes.
   */
  private fun applyUpdates() {
    if (!initialized) {
      queuedInvoke(
        """
          |
          |window.Plotly.newPlot(
          |  'chart',
          |  $data,
          |  $layout,
          |  $config
          |); void 0
          |
        """.trimMargin()
      ) {
        it?.let {
          displayError("error in initial Plotly chart: $it")
        }
      }

      // The flag is set when the script is queued, not when it runs, so every later setter queues
      // react.
      initialized = true
    } else {
      queuedInvoke(
        """
          |
          |window.Plotly.react(
          |  'chart',
          |  $data,
          |  $layout,
          |  $config
          |); void 0
          |
        """.trimMargin(),
      ) {
        it?.let {
          displayError("error in Plotly.react: $it")
        }
      }
    }
  }

  private fun displayError(message: String) {
    queuedInvoke("document.getElementById('error').innerText += \"${escapeForJavaScript(message)}\" + '\\n';") { }
  }

  private fun readRawResource(@RawRes resId: Int): String {
    return resources.openRawResource(resId).bufferedReader().use(BufferedReader::readText)
  }
}
