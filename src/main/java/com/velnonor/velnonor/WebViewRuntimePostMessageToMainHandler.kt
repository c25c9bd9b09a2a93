/*
 * Object exposed to page scripts that forwards messages to the host, dropping them when none is
 * set.
 */
package com.velnonor.velnonor

import android.webkit.JavascriptInterface

class WebViewRuntimePostMessageToMainHandler {
  var host: RuntimeEngineHost? = null

  @JavascriptInterface
  fun postMessage(message: String) {
    this.host?.postMessage(message)
  }
}
