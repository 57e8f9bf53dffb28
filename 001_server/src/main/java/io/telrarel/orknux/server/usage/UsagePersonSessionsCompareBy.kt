package io.telrarel.orknux.server.usage

import java.util.Comparator

/** Compares ids by [key], ordering the keys with [comparator]. */
class UsagePersonSessionsCompareBy<K>(private val comparator: Comparator<in K>, private val key: (Long) -> K) : Comparator<Long> {
  /**
   * The key is computed on every comparison, so it should be cheap and stable.
   */
  override fun compare(a: Long, b: Long): Int = comparator.compare(key(a), key(b))
}
