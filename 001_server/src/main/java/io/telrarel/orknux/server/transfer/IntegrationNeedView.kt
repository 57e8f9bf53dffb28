package io.telrarel.orknux.server.transfer

/**
 * One integration the file made but cannot make work on its own.
 *
 * @property kind what it is.
 * @property id which one.
 * @property name its name.
 */
data class IntegrationNeedView(
    val kind: IntegrationKind,
    val id: Long,
    val name: String,
)
