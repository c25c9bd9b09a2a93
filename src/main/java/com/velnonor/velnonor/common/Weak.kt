package com.velnonor.velnonor.common

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * Convenience factory for a new, empty [Weak] holder.
 */
fun <T> weak(): Weak<T> = Weak()

/**
 * Property delegate that holds its value through a [WeakReference], so it never keeps it alive.
 */
class Weak<T> {
  private var reference: WeakReference<T>? = null

  operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference?.get()

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
    reference = value?.let { WeakReference(it) }
  }
}
