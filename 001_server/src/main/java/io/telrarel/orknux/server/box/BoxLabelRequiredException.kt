package io.telrarel.orknux.server.box

/** A [Box] without a [Box.label] can be reached by nobody: grants name labels, never ids. */
class BoxLabelRequiredException : RuntimeException(
    "A box needs a label of 1 to 255 characters: it is what an agent is granted the box by.",
)
