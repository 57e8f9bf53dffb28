/*
 * One source and subject summary row; workspaces is empty unless given.
 */
package io.telrarel.orknux.server.errors

data class ErrorSubjectView(
    val source: ErrorSource,
    val subject: String,
    val count: Int,
    val last: String,
    val workspaces: List<String> = emptyList()
)
