package io.telrarel.orknux.server.issue

/**
 * Reader of issue news, identified by kind and name.
 *
 * [id] is the reader's identifier, or `null` when it isn't known.
 */
data class NewsReader(
    val kind: AssigneeKind,
    val name: String,
    val id: String? = null,
)
