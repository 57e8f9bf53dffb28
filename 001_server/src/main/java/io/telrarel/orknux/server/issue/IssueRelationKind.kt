package io.telrarel.orknux.server.issue

/** How one issue stands to another. Stored by name. */
enum class IssueRelationKind {
    RELATES_TO,
    BLOCKS,
    DUPLICATES,
}
