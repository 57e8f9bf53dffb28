package io.telrarel.orknux.server.sharing

/** The kinds of component a workspace can lend to another. */
enum class ShareKind {
    /**
     * Stored by name, so renaming a constant breaks rows already saved.
     */
    VARIABLE_CATALOG,
    MODEL_PROVIDER,
}
