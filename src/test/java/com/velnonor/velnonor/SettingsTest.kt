/*
 * Checks both sides of the settings. The preference switch must write the code-push flag that the
 * shared preferences module reads. The API settings module must persist text that a new instance
 * reads back.
 */
package com.velnonor.velnonor

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
  @Test
  fun settingsSwitchWritesWhatSharedPreferencesReads() {
    val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    val list = settings.findViewById<RecyclerView>(androidx.preference.R.id.recycler_view)!!
    // Measuring and laying out the list makes it create its rows, so the first row can be clicked.
    list.measure(0, 0)
    list.layout(0, 0, 1080, 1920)
    list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    assertEquals(true, PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("code_push_enabled", false))

    // A launched app's module reads the same default preferences that the screen wrote.
    val preferences = launchApp().get().module<SettingsModule>("SharedPreferences")
    assertEquals(true, preferences.getConstants()["codePushEnabled"])
    val known = TestPromise().also { preferences.get("code_push_enabled", it) }
    assertEquals(true, known.resolved)
    val unknown = TestPromise().also { preferences.get("no_such_key", it) }
    // An unknown key resolves null rather than rejecting.
    assertNull(unknown.resolved)
  }

  @Test
  fun apiSettingsAreReadBackByANewModule() {
    val activity = launchApp().get()
    val settings = activity.module<ApiSettingsModule>("ApiSettingsModule")
    assertNull(settings.getConstants()["PERSISTED_SETTINGS"])

    settings.setSettings("{\"baseUrl\":\"https://api.example\"}")
    // A new module over the same context reads what the first one set.
    val fresh = ApiSettingsModule(activity.reactContext as ReactApplicationContext)
    assertEquals("{\"baseUrl\":\"https://api.example\"}", fresh.getConstants()["PERSISTED_SETTINGS"])
  }
}
