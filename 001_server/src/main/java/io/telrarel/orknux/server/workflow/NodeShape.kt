package io.telrarel.orknux.server.workflow

/** The outline a node card is drawn with. */
enum class NodeShape { RECTANGLE, ROUNDED, CIRCLE, DIAMOND }
