package io.telrarel.orknux.server.design

import tools.jackson.databind.node.ObjectNode

/** A list still being read, nested as deep as the page indents its bullets. */
class ListLevel(val textX: Float, val ordered: Boolean, val start: Int) {
    /**
     * Each item is the list of nodes read for one bullet.
     */
    val items: MutableList<List<ObjectNode>> = mutableListOf()
}
