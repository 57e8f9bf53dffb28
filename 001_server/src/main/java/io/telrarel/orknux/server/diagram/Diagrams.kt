package io.telrarel.orknux.server.diagram

/** Set values shared by the diagram parts. */
object Diagrams {
    /** The longest allowed name of the diagram. */
    const val NAME_LENGTH: Int = 200

    /** The longest allowed name of the diagram catalog. */
    const val CATALOG_NAME_LENGTH: Int = 120

    /** The longest allowed label. */
    const val LABEL_LENGTH: Int = 500

    /** The longest allowed link. */
    const val LINK_LENGTH: Int = 2_000

    /** The form of a link that points to another diagram. */
    const val DIAGRAM_LINK: String = "diagram:"

    /** The form of a link that points to a document. */
    const val DOCUMENT_LINK: String = "document:"

    /** The form of a link that points to a wireframe. */
    const val WIREFRAME_LINK: String = "wireframe:"

    /** The longest allowed identifier. */
    const val ID_LENGTH: Int = 64

    /**
     * Bare number with no stated unit; shared by the diagram parts.
     */
    const val REACH: Int = 100_000

    /** The name of the first catalog. */
    const val FIRST_CATALOG: String = "General"
}
