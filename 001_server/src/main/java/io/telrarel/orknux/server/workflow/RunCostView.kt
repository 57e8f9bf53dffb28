package io.telrarel.orknux.server.workflow

/**
 * The cost summary for the node-detail run view. [amount] is an exact decimal string, rendered
 * as text rather than an approximate float. Null when no session has cached cost yet
 * ([sessions] = 0), or when every priced session lacks a display currency. [partlyUnpriced] is
 * true when at least one session was excluded from [amount], making it a partial total.
 */
data class RunCostView(
    val amount: String?,
    val partlyUnpriced: Boolean,
    val sessions: Int,
)
