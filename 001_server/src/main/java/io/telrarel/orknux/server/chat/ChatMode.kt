package io.telrarel.orknux.server.chat

/**
 * The way one conversation works.
 */
enum class ChatMode {
    /** No mode: the conversation's tools are lent as they are. */
    DEFAULT,

    /** Plan before doing: only the tools that change nothing run until the person
     *  approves a plan. */
    PLAN,

    /** Work on from the goal given, without pausing to ask the person whether to go on. */
    AUTO,
}
