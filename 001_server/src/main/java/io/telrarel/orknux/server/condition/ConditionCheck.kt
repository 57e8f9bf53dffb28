package io.telrarel.orknux.server.condition

/** What a VALUE condition checks the value against its values with. */
enum class ConditionCheck { IN_LIST, CONTAINS, STARTS_WITH, MATCHES, GREATER_THAN, LESS_THAN, EMPTY }
