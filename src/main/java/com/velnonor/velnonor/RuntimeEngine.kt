package com.velnonor.velnonor

/**
 * A javascript runtime to be used to execute Velnonor app code.
 * `runtimeBundleDidLoad` and `destroy` are hooks that can perform after the runtime bundle has
 * finished being evaluated, and when the object is destroyed, respectively.
 */
interface RuntimeEngine {
  /**
   * When null, RuntimeModule skips evaluating the bundle but still calls runtimeBundleDidLoad.
   */
  val runtimeBundleContents: String?
  var host: RuntimeEngineHost?

  fun prepareEnvironment()
  fun insertShims()
  fun runtimeBundleDidLoad()
  fun evaluate(javascript: String)
  fun postMessage(message: String)
  fun destroy()
}
