/*
 * Reads the prompt title and description from a map and treats the reason as valid only when both
 * are non-blank.
 */
package com.velnonor.velnonor

import com.facebook.react.bridge.ReadableMap

internal data class AuthenticationReason(val data: ReadableMap) {
  val title: String?
  val description: String?

  init {
    title = data.getString("title")
    description = data.getString("description")
  }

  /**
   * This is declared after the init block, so title and description are already assigned when it
   * is computed.
   */
  val isValid: Boolean = !title.isNullOrBlank() && !description.isNullOrBlank()
}
