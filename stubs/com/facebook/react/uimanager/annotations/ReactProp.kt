// Stand-in for React Native's ReactProp: names the JS prop that a view manager's setter takes.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
