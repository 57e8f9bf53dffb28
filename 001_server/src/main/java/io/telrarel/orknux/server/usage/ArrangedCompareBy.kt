package io.telrarel.orknux.server.usage

import java.util.Comparator

/** Compares elements by [key], ordering the keys with [comparator]. */
class ArrangedCompareBy<T, K>(
    private val comparator: Comparator<in K>,
    private val key: (T) -> K) : Comparator<T> {
  /**
   * Delegates entirely to comparator, so null handling and tie results come from it.
   */
  override fun compare(a: T, b: T): Int = comparator.compare(key(a), key(b))
}
