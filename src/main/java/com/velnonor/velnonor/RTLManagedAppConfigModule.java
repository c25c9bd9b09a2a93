/*
 * Passes the app restrictions set by device management to JavaScript. fetch gets the
 * RestrictionsManager system service, reads the restrictions Bundle and resolves the promise with
 * it as a JavaScript map. A Throwable raised in those steps is logged and rejects the promise
 * instead.
 */
package com.velnonor.velnonor;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RTLManagedAppConfigModule extends ReactContextBaseJavaModule {
    public RTLManagedAppConfigModule(ReactApplicationContext context) {
        super(context);
    }
    @ReactMethod
    public void fetch(Promise promise) {
        try {
            Log.i("RTLManagedAppConfig", "fetching restrictions");
            RestrictionsManager restrictionsManager =
                    (RestrictionsManager) getReactApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
            Log.i("RTLManagedAppConfig", "got restrictions manager");
            // When no restrictions are set, Android gives an empty Bundle, so JavaScript receives
            // an empty map.
            Bundle config = restrictionsManager.getApplicationRestrictions();
            Log.i("RTLManagedAppConfig", "got config: " + config.keySet());
            promise.resolve(Arguments.fromBundle(config));
        } catch(Throwable e) {
            Log.e("RTLManagedAppConfig", "error fetching app restrictions", e);
            promise.reject(e);
        }
     }
    @NonNull
    @Override
    public String getName() {
        return "RTLManagedAppConfigModule";
    }
}
