/*
 * Exposes PlotlyView to React Native under the name PlotlyView and forwards the data, layout and
 * config props to its setters. Each prop that is set queues one plot update, so a render that
 * changes all three props queues three updates.
 */
package com.velnonor.velnonor

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class PlotlyViewManager : SimpleViewManager<PlotlyView>() {
  override fun getName() = "PlotlyView"

  override fun createViewInstance(reactContext: ThemedReactContext) =
    PlotlyView(reactContext)

  @ReactProp(name = "data")
  fun setData(view: PlotlyView, data: String) {
    view.data = data
  }

  @ReactProp(name = "layout")
  fun setLayout(view: PlotlyView, layout: String) {
    view.layout = layout
  }

  @ReactProp(name = "config")
  fun setConfig(view: PlotlyView, config: String) {
    view.config = config
  }
}
