/*
 * Receiver for messages that a runtime engine sends toward the app.
 */
package com.velnonor.velnonor

interface RuntimeEngineHost {
  fun postMessage(message: String)
}
