package io.telrarel.orknux.server.design

/**
 * Limits for documents and catalogs.
 *
 * [NAME_LENGTH] is how long one document name may run, [NOTE_LENGTH] the same
 * for notes, and [CATALOG_NAME_LENGTH] for a catalog's name.
 */
object Documents {
    /**
     * These lengths cap names and notes, while DEPTH caps catalog nesting; each limit is a
     * separate constant.
     */
    const val NAME_LENGTH = 200
    const val CATALOG_NAME_LENGTH = 120
    const val NOTE_LENGTH = 2000

    /** How deeply catalogs may nest. */
    const val DEPTH = 40

    /** The name of a workspace's first catalog. */
    const val FIRST_CATALOG = "General"
}
