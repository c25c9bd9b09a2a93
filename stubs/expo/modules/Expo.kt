// Stand-in for Expo's React Native wrappers: each hands every call on to the host or delegate it
// wraps; this app uses no Expo module, so the package adds none.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
  ReactNativeHost(application) {
  override val reactInstanceManager get() = host.reactInstanceManager

  override fun getPackages() = host.reactInstanceManager.packages

  override fun getUseDeveloperSupport() = host.getUseDeveloperSupport()
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  /**
   * Only these four calls are forwarded, and any other delegate method runs on this wrapper's own
   * base, which was given no component name, while Expo's wrapper hands the others on to the
   * wrapped delegate too.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()
}

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<NativeModule>()

  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
