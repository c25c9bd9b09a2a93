/*
 * Wraps the options map and reads its screenLockCredentials flag once, at construction.
 */
package com.velnonor.velnonor

import com.facebook.react.bridge.ReadableMap

internal data class AuthenticationOptions(private val data: ReadableMap) {
  val screenLockCredentials: Boolean = data.getBoolean("screenLockCredentials")
}
