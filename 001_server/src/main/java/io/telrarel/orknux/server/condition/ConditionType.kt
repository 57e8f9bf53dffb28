package io.telrarel.orknux.server.condition

/** How a condition decides: a check of the value (VALUE), a function answering true or false (FUNCTION), or all or any of its member conditions. */
enum class ConditionType { VALUE, FUNCTION, ALL, ANY }
