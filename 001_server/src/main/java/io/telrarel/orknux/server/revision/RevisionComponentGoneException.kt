package io.telrarel.orknux.server.revision

/**
 * Thrown when the component a revision belongs to no longer exists.
 */
class RevisionComponentGoneException(kind: ComponentRevisionKind, id: Long) :
    RuntimeException("The ${kind.name.lowercase()} this revision belongs to (id $id) no longer exists")
