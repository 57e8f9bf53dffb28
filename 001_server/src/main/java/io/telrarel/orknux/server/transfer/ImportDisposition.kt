package io.telrarel.orknux.server.transfer

/**
 * What will happen to one component when it lands.
 */
enum class ImportDisposition {

    /**
     * Disposition values carry no comments of their own; only EXCLUDE is documented.
     */
    CREATE,

    RENAME,

    REUSE,

    MISSING,

    /** Left out on the importer's word. */
    EXCLUDE,
}
