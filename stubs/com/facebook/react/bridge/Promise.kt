// Stand-in for React Native's Promise: the JS side passes its own to a module method.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(throwable: Throwable)
  fun reject(throwable: Throwable, userInfo: WritableMap)
  fun reject(code: String, throwable: Throwable?)
}
