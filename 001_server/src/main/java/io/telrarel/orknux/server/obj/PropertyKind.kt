package io.telrarel.orknux.server.obj

/** What a property of an object holds. */
enum class PropertyKind { STRING, NUMBER, BOOLEAN, OBJECT, ARRAY }
