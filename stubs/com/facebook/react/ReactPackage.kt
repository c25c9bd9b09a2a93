// Stand-in for React Native's ReactPackage and ReactApplication: what an app hands to the host.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

/** Stands for the list that React Native's autolinking generates; this app links no package. */
class PackageList(reactNativeHost: ReactNativeHost) {
  /**
   * This is always a new, empty list, while React Native's generated PackageList holds its main
   * package.
   */
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
