package io.telrarel.orknux.shell

/** The answers an approval prompt offers, in the order they are drawn, each with the key that picks it. */
enum class ApprovalChoice(val label: String, val key: Char) {
    /**
     * Declaration order sets the drawing order in the choice line; keys must stay distinct.
     */
    ONCE("Approve", 'a'),
    PATTERN("Approve for pattern", 'p'),
    DECLINE("Decline", 'd'),
}
