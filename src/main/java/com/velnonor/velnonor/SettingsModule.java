/*
 * Lets JavaScript read the app's default SharedPreferences under the module name
 * SharedPreferences. It gives one value as a constant and any key through a promise.
 */
package com.velnonor.velnonor;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Collections;
import java.util.Map;

public class SettingsModule extends ReactContextBaseJavaModule {
    SettingsModule(ReactApplicationContext context) {
        super(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

    }
    SharedPreferences preferences;

    @Override
    public Map<String, Object> getConstants() {
        // The value keeps the type it was stored with, and is null if code_push_enabled was never
        // written.
        return Collections.singletonMap(
                "codePushEnabled",
                this.preferences.getAll().get("code_push_enabled")
        );
    }

    @ReactMethod
    public void get(String key, Promise promise) {
        // A key that is not stored resolves with null and does not reject.
        promise.resolve(this.preferences.getAll().get(key));
    }
    @NonNull
    @Override
    public String getName() {
        return "SharedPreferences";
    }
}
