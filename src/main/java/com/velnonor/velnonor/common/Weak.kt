package com.velnonor.velnonor.common

/**
 * Convenience factory for a new, empty [Weak] holder.
 */
fun <T> weak(): Weak<T> = Weak()
