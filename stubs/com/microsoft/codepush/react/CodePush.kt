// Stand-in for CodePush: its update server cannot be reached, so there is never a downloaded
// update and the bundle is the one shipped in the APK.
package com.microsoft.codepush.react

object CodePush {
  @JvmStatic
  fun getJSBundleFile(): String = "assets://index.android.bundle"
}
