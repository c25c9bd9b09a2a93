// Stand-in for React Native's view managers (com.facebook.react.uimanager): the host creates a
// native view through its manager and applies JS props by their @ReactProp names.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.annotations.ReactProp

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  fun createView(reactContext: ThemedReactContext): T = createViewInstance(reactContext)

  fun updateProperties(view: T, props: Map<String, Any?>) {
    // Setters get the raw value here, while React Native puts in the @ReactProp default for a null
    // prop and also honours ReactPropGroup.
    for (method in javaClass.methods) {
      val prop = method.getAnnotation(ReactProp::class.java) ?: continue
      if (props.containsKey(prop.name)) {
        method.invoke(this, view, props[prop.name])
      }
    }
  }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) :
  ReactContext(base)
