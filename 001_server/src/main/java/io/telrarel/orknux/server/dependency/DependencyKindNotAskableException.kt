package io.telrarel.orknux.server.dependency

/** A question about a kind that nothing points at. */
class DependencyKindNotAskableException(kind: DependencyKind) : RuntimeException(
    "Nothing points at ${kind.label.indefinite()}, so there is nothing to list",
)
