/*
 * Sets up the React Native host and starts native libraries when the process starts. The host
 * wrapper around DefaultReactNativeHost supplies the packages, takes the bundle path from
 * CodePush, enables Hermes, and disables developer support and the new architecture. onCreate
 * starts SoLoader first, then calls the Flipper hook, registers the orientation lifecycle
 * callbacks and notifies Expo. Configuration changes are also passed on to Expo.
 */
package com.velnonor.velnonor;

import android.app.Application;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;

import expo.modules.ApplicationLifecycleDispatcher;
import expo.modules.ExpoModulesPackage;
import expo.modules.ReactNativeHostWrapper;

import java.util.List;

import org.wonday.orientation.OrientationActivityLifecycle;

public class MainApplication extends Application implements ReactApplication {

  /**
   * The Expo wrapper lets Expo modules hook into the host that it wraps.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHostWrapper(
    this,
      new DefaultReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // The app's own and Expo's packages are added after the autolinked list.
          packages.add(new VelnonorMobileAppPackage());
          packages.add(new ExpoModulesPackage());
          return packages;
        }

        @Override
        protected String getJSBundleFile() {
          // CodePush gives the path of a downloaded update when there is one, and otherwise the
          // bundle packed with the app.
          return CodePush.getJSBundleFile();
        }

        @Override
        protected Boolean isHermesEnabled() {
          return true;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }
      });

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native code loading needs SoLoader, so it is started before the calls below.
    SoLoader.init(this, /* native exopackage */ false);
    // The Flipper hook in this app has an empty body, so this call does nothing.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    this.registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance());

    // Expo support
    ApplicationLifecycleDispatcher.onApplicationCreate(this);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig);
  }
}
