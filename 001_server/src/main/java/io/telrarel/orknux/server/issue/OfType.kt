package io.telrarel.orknux.server.issue

/** Matches the issues of one type, by its id. */
data class OfType(val id: Long) : IssueTypeWanted
