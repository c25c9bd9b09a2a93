package com.velnonor.velnonor;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Keeps the call in MainApplication.onCreate compiling.
 */
public class ReactNativeFlipper {
  // Intentionally a no-op: Flipper is not set up in this build
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {}
}
