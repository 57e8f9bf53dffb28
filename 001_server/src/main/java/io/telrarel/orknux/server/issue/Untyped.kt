package io.telrarel.orknux.server.issue

/** Matches the issues that have no type. */
data object Untyped : IssueTypeWanted
