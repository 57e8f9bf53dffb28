package io.telrarel.orknux.server.issue

/** What an [IssueEvent] records. Stored by name. */
enum class IssueEventKind {
    CREATED,
    TITLE,
    DESCRIPTION,
    STATUS,
    TYPE,
    ASSIGNEE,
    LABELS,
    COMMENTED,
    COMMENT_EDITED,
    ATTACHED,
    DETACHED,
    RELATED,
    UNRELATED,
    OBSERVED,
    UNOBSERVED,
}
