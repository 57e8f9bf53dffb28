package io.telrarel.orknux.server.action

/** Where a function comes from. */
enum class FunctionScope {
    /** Belongs to a workspace. */
    WORKSPACE,

    /** Brought in by a plugin. */
    PLUGIN,

    /** Built into the server. */
    EMBEDDED,
}
