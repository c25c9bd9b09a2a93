/*
 * Persists a settings string from JavaScript in a private SharedPreferences file and hands the
 * stored value back to JavaScript as a constant. setSettings writes under one key and getConstants
 * reads the same key. Constants are collected when the module is set up, so a value saved now
 * reaches JavaScript on a later load.
 */
package com.velnonor.velnonor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Collections;
import java.util.Map;

public class ApiSettingsModule extends ReactContextBaseJavaModule {
  public final static String VELNONOR_API_SETTINGS = "velnonor.api.settings";

  private final SharedPreferences mPreferences;

  public ApiSettingsModule(ReactApplicationContext context) {
    super(context);
    mPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
  }

  @ReactMethod
  public void setSettings(String settings) {
    // apply() writes in the background, so the write is not finished when this returns.
    mPreferences.edit().putString(VELNONOR_API_SETTINGS, settings).apply();
  }

  // Export constant to be used in JavaScript
  @Override
  public Map<String, Object> getConstants() {
    // Gives null until something has been stored under the key.
    return Collections.singletonMap("PERSISTED_SETTINGS", this.mPreferences.getString(VELNONOR_API_SETTINGS, null));
  }

  @NonNull
  @Override
  public String getName() {
    return "ApiSettingsModule";
  }
}
