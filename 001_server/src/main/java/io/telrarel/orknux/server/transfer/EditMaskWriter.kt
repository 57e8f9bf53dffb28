package io.telrarel.orknux.server.transfer

import tools.jackson.databind.node.ObjectNode

/** Enums are written by their name; a missing value is written as null. */
internal val EditMaskWriter: (ObjectNode, String, Enum<*>?) -> Unit = { n, k, v -> n.put(k, v?.name) }
