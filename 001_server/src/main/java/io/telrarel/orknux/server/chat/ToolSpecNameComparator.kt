package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolSpec

/** Orders tool specs by their [ToolSpec.name]. */
class ToolSpecNameComparator : Comparator<ToolSpec> {
  /**
   * Plain string order: case-sensitive, so uppercase names sort before lowercase.
   */
  override fun compare(a: ToolSpec, b: ToolSpec): Int = a.name.compareTo(b.name)
}
