package io.telrarel.orknux.server.diagram

/**
 * A data view's connector: the node kind it serves and the plugin function that
 * opens its element.
 */
enum class DiagramSourceKind(val kind: DiagramNodeKind, val plugin: String, val function: String) {
    /**
     * The row joins plugin and function, here "github_openFile". Renaming either one changes that
     * row.
     */
    CODE(DiagramNodeKind.CODE, "github", "openFile"),
    /**
     * This gives "jira_openIssue". Each kind should belong to at most one connector, because of()
     * returns the first match.
     */
    JIRA(DiagramNodeKind.JIRA, "jira", "openIssue");

    /** The plugin and function joined by an underscore. */
    val row: String get() = "${plugin}_$function"

    /**
     * Node kinds without a connector, such as any kind besides CODE and JIRA, give null from of().
     */
    companion object {
        /** The Jira connection. */
        const val JIRA_CONNECTION = "jira/jira"

        /** The connector serving [kind]; null: none. */
        fun of(kind: DiagramNodeKind): DiagramSourceKind? = entries.find { it.kind == kind }
    }
}
