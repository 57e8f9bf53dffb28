package io.telrarel.orknux.server.workflow

/** How a mapping's expression is read: as a VALUE (text with `{{...}}` placeholders) or a REFERENCE to a value of the run. */
enum class MappingMode { VALUE, REFERENCE }
