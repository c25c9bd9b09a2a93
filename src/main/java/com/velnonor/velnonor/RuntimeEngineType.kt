/*
 * Selects which RuntimeEngine implementation RuntimeModule builds for a requested engine.
 */
package com.velnonor.velnonor

enum class RuntimeEngineType {
  HEADLESS,
  WEBVIEW
}
