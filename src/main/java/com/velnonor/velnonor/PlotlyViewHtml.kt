/*
 * Supplies the page and scripts for a WebView chart. The page is loaded first; errorHandlerFn then
 * returns true so the browser's default error reporting is suppressed, and it ends in void 0 so
 * evaluating it yields undefined. escapeForJavaScript makes any text safe to place inside a
 * double-quoted script literal.
 */
package com.velnonor.velnonor

/**
 * The page PlotlyView loads: a full-size #chart for plotly.js and an #error line above it.
 */
val html = """
  <!DOCTYPE html>
  <html>
  <head>
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <style>
      html, body { margin: 0; width: 100%; height: 100%; }
      #chart { width: 100%; height: 100%; }
      #error { position: absolute; top: 0; left: 0; color: #b00020; white-space: pre-wrap; }
    </style>
  </head>
  <body>
    <div id="chart"></div>
    <div id="error"></div>
  </body>
  </html>
""".trimIndent()

/**
 * Shows every uncaught error of the page in #error.
 */
val errorHandlerFn = """
  window.onerror = function (message, source, line, column, error) {
    document.getElementById('error').innerText += String(error || message) + '\n';
    return true;
  }; void 0;
""".trimIndent()

/**
 * Escapes text for a JavaScript double-quoted string literal.
 */
fun escapeForJavaScript(message: String): String {
  val escaped = StringBuilder()
  for (c in message) {
    when (c) {
      '\\' -> escaped.append("\\\\")
      '"' -> escaped.append("\\\"")
      '\n' -> escaped.append("\\n")
      '\r' -> escaped.append("\\r")
      '\t' -> escaped.append("\\t")
      '\u2028' -> escaped.append("\\u2028")
      '\u2029' -> escaped.append("\\u2029")
      else -> if (c < ' ') escaped.append(String.format("\\u%04x", c.code)) else escaped.append(c)
    }
  }
  return escaped.toString()
}
