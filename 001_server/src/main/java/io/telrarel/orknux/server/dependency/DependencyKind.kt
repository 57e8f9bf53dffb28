package io.telrarel.orknux.server.dependency

/**
 * The kinds of object that can sit on either side of a dependency edge.
 */
enum class DependencyKind {
    /**
     * Each constant's name forms the first part of a node key and, lowercased with spaces, its
     * message label, so renaming one changes both.
     */
    OBJECT, FUNCTION, CONDITION, TOOL,
    SKILL_CATALOG, MEMORY_CATALOG,
    ACTION, TRIGGER,
    AGENT,
    WORKFLOW,
    VARIABLE, LIBRARY,
    CONNECTION,
    MCP_SERVER,
    MODEL_PROVIDER, MODEL,
    WORKSPACE;

    /** Human label used in messages. */
    val label: String get() = name.lowercase().replace('_', ' ')

    /**
     * Whether it can be asked what points at this kind; not so for [CONNECTION] and [WORKSPACE].
     */
    val askable: Boolean get() = this !in setOf(CONNECTION, WORKSPACE)
}
