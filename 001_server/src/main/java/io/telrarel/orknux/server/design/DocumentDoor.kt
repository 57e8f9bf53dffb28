package io.telrarel.orknux.server.design

/**
 * Where a `design.document` bind came from - the door it was bound through.
 */
enum class DocumentDoor {
    /** Bound by the editor. */
    EDITOR,

    /** Bound by an import flow. */
    IMPORT,

    /** Bound by the chat surface. */
    CHAT,

    /** Bound by an MCP tool. */
    TOOL,

    /** Bound server-side, on a restore. */
    RESTORE;

    /**
     * Only editor binds pick a door from input; a null, blank or unrecognised ask falls back to
     * EDITOR, so TOOL, CHAT or RESTORE can never be reached from here.
     */
    companion object {
        /**
         * The door for a bind made over an editor URL: [IMPORT] when the editor asks for
         * `"import"` (trimmed, any case), [EDITOR] for anything else, asked or not.
         */
        fun fromEditor(asked: String?): DocumentDoor =
            if (asked?.trim()?.equals(IMPORT.name, ignoreCase = true) == true) IMPORT else EDITOR
    }
}
