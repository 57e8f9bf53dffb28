package io.telrarel.orknux.server.transfer

/**
 * One component in an import. The name is the file's and the target is what this workspace will
 * call it.
 */
data class ImportEntry(

    /** Which kind of component this is, or `null` when it is not one. */
    val kind: ComponentKind?,

    /** What kind of external thing this entry is about. Null elsewhere. */
    val external: ExternalKind? = null,

    /** Whether this entry is carried along by another one. */
    val carried: Boolean = false,

    /** Whether the operator is allowed to leave the entry out. */
    val droppable: Boolean = false,

    /** The name the file gives this component, exactly as it is written. */
    val name: String,

    /** The name this workspace will give it. */
    val targetName: String,

    val disposition: ImportDisposition,

    /** One line about what this decision means. */
    val detail: String,
)
