// Stand-in for SoLoader: React Native's native libraries are built for devices, so none is loaded.
package com.facebook.soloader

import android.content.Context

object SoLoader {
  @JvmStatic
  fun init(context: Context, nativeExopackage: Boolean) {}
}
