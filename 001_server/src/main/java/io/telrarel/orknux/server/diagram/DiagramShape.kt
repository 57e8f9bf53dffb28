package io.telrarel.orknux.server.diagram

/**
 * One element in a diagram: its [kind], [label] and its box on the board at [x], [y]
 * sized [w] by [h], plus optional styling and references.
 *
 * @property link whatever the shape opens - a document as `document:<id>`, a
 * wireframe as `wireframe:<id>` or a diagram as `diagram:<id>`; null: nothing
 * @property border the colour of the line that frames the shape; null: none
 * @property borderWidth the frame line's thickness; null: the default
 * @property image the shape's image; an uploaded one is given by its numeric id
 * @property rotation how far the shape is turned; null is none
 * @property align the label's horizontal alignment; null is the default
 * @property valign the label's vertical alignment; null is the default
 * @property textSize the label's size; null is the default
 * @property textFit whether the label is fitted to the shape; null is the default
 * @property source a data view's GitHub file address or Jira issue key; null: none
 */
data class DiagramShape(
    val id: String,
    val kind: DiagramNodeKind,
    val label: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val color: String? = null,
    val notes: String? = null,
    val parent: String? = null,
    val layer: String? = null,
    val link: String? = null,
    val border: String? = null,
    val borderWidth: Int? = null,
    val image: String? = null,
    val rotation: Int? = null,
    val align: DiagramTextAlign? = null,
    val valign: DiagramTextValign? = null,
    val textSize: Int? = null,
    val textFit: Boolean? = null,
    val source: String? = null
) {
    /** The uploaded image's id when [image] is all digits; null otherwise. */
    val uploadedImage: Long? get() =
        image?.takeIf { it.all(Char::isDigit) }?.toLongOrNull()

    /** The diagram the shape opens; null: it opens none. */
    val linkedDiagram: Long? get() = linked("diagram:")

    /** The item the shape opens, as its kind and its id; null: none. */
    val linkedItem: Pair<String, Long>? get() =
        listOf("diagram:", "document:", "wireframe:").firstNotNullOfOrNull { scheme ->
            linked(scheme)?.let { scheme.dropLast(1) to it }
        }

    /**
     * Only a link that starts with the exact scheme and is followed by digits alone gives an id.
     * "diagram:42" gives 42, while "diagram:" and "diagram:x" give null. A value too large for a
     * Long also gives null, so a malformed link reads the same as no link.
     */
    private fun linked(scheme: String): Long? =
        link?.takeIf { it.startsWith(scheme) }?.removePrefix(scheme)?.toLongOrNull()
}
