package io.telrarel.orknux.server.workflow

/** The kinds of artifact a workspace shows; an artifact's key is its kind's name, a dash and its number, e.g. SAVED-7. */
enum class ArtifactKind { SAVED, DESIGN, IMAGE, TASK }
