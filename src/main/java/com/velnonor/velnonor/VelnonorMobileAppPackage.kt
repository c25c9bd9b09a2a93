/*
 * Supplies React Native with the app's native modules and a PlotlyViewManager. RuntimeModule is
 * the module that builds and drives the runtime engines.
 */
package com.velnonor.velnonor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.ArrayList

class VelnonorMobileAppPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    val modules = ArrayList<NativeModule>()

    // Each call builds fresh instances bound to the given context.
    modules.add(RuntimeModule(reactContext))
    modules.add(ApiSettingsModule(reactContext))
    modules.add(RTLTelemetryModule())
    modules.add(RTLManagedAppConfigModule(reactContext))
    modules.add(SettingsModule(reactContext))
    modules.add(BiometricsModule(reactContext))
    modules.add(PrivacyScreenModule(reactContext))
    modules.add(IconsModule(reactContext))
    modules.add(ProGloveModule(reactContext))

    return modules
  }

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): MutableList<ViewManager<*, *>> {
    return mutableListOf(PlotlyViewManager())
  }
}
