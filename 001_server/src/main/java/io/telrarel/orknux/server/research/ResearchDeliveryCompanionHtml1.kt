package io.telrarel.orknux.server.research

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Image

/**
 * The caller owns the strangers list; this visitor only adds to it during a walk.
 */
class ResearchDeliveryCompanionHtml1 internal constructor(
    private val pictures: Set<String>,
    private val strangers: MutableList<Image>,
) : AbstractVisitor() {

    // Collects the images whose destination is not one of the known pictures.
    override fun visit(image: Image) {
        // Matched by exact string equality, so any difference in spelling of a destination counts
        // as unknown.
        if (image.destination !in pictures) strangers += image
    }
}
