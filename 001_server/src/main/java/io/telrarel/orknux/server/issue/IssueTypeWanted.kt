package io.telrarel.orknux.server.issue

/** Issue type filter; implemented by [AnyType], [OfType] and [Untyped]. */
sealed interface IssueTypeWanted
