/*
 * Drives the PlotlyView manager through the WebView shadow, checks that escapeForJavaScript
 * round-trips through a real JavaScript engine, and checks how Mapbox coordinate bounds convert to
 * an array.
 */
package com.velnonor.velnonor

import android.webkit.WebView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.mapbox.geojson.Point
import com.mapbox.maps.CoordinateBounds
import com.mapbox.rctmgl.utils.extensions.toReadableArray
import org.graalvm.polyglot.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChartAndMapTest {
  @Test
  fun plotlyViewDrawsThroughPlotlyOnceThePageHasLoaded() {
    val activity = launchApp().get()
    val manager = activity.host.viewManagers["PlotlyView"] as PlotlyViewManager
    val view = manager.createView(ThemedReactContext(activity.reactContext as ReactApplicationContext, activity))
    // The data prop is a JSON string, and it is inserted verbatim into the plot call checked
    // below.
    manager.updateProperties(view, mapOf("data" to "[{\"y\":[1,2]}]"))

    val webView = view.getChildAt(0) as WebView
    val page = shadowOf(webView).lastLoadDataWithBaseURL.data
    assertTrue(page.contains("id=\"chart\"") && page.contains("id=\"error\""))
    // Robolectric never finishes a page by itself, so the test signals it. The manager then has
    // three scripts to run on the main looper, taken one task at a time: the error handler, the
    // plotly.js library, then newPlot with the data, an empty layout and an empty config.
    shadowOf(webView).webViewClient.onPageFinished(webView, null)
    val evaluated = List(3) {
      ShadowLooper.shadowMainLooper().runOneTask()
      shadowOf(webView).lastEvaluatedJavascript
    }
    assertEquals(errorHandlerFn, evaluated[0])
    assertTrue(evaluated[1].contains("plotly.js v2.8.1"))
    assertTrue(evaluated[2].contains("window.Plotly.newPlot(\n  'chart',\n  [{\"y\":[1,2]}],\n  {},\n  {}\n)"))

    // Once plotted, a later prop change goes through Plotly.react with the stored data and the new
    // layout, so earlier props survive.
    manager.updateProperties(view, mapOf("layout" to "{\"title\":\"Sales\"}"))
    idleMain()
    assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.Plotly.react(\n  'chart',\n  [{\"y\":[1,2]}],\n  {\"title\":\"Sales\"},"))
  }

  @Test
  fun escapedTextReadsBackUnchangedInAJavaScriptString() {
    val message = "say \"hi\"\\ to\nthe 'chart'\r\tend\u2028"
    // GraalVM evaluates the escaped text inside double quotes. Getting the original back shows
    // that quotes, backslash, line breaks, tab and U+2028 are all escaped. Turning
    // WarnInterpreterOnly off silences the engine's interpreter-mode warning.
    Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build().use {
      assertEquals(message, it.eval("js", "\"${escapeForJavaScript(message)}\"").asString())
    }
  }

  @Test
  fun coordinateBoundsBecomeNortheastThenSouthwest() {
    val bounds = CoordinateBounds(Point.fromLngLat(13.0, 52.0), Point.fromLngLat(14.0, 53.0))
    // The array lists the northeast corner first, and each corner as longitude then latitude.
    assertEquals(listOf(listOf(14.0, 53.0), listOf(13.0, 52.0)), bounds.toReadableArray())
  }
}
