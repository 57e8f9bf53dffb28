package io.telrarel.orknux.server.design

import java.awt.geom.Point2D

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImage

/**
 * A [PDFGraphicsStreamEngine] collecting painted vector paths that are small and roughly square — the dots a bullet is drawn as.
 */
internal class DotsOnEngine(sheet: PDPage, private val found: MutableList<DocumentPdfReader.Dot>, private val box: PDRectangle) : PDFGraphicsStreamEngine(sheet) {

    /** The path's bounding box, reset when the path is painted or ended, and its current point. */
    var minX = Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    /**
     * Starting with min above max marks the box as empty until a point is taken.
     */
    var maxX = Float.MAX_VALUE * -1
    var maxY = Float.MAX_VALUE * -1
    var current = Point2D.Float()

    fun take(x: Float, y: Float) {
        minX = minOf(minX, x)
        maxX = maxOf(maxX, x)
        minY = minOf(minY, y)
        maxY = maxOf(maxY, y)
        current = Point2D.Float(x, y)
    }

    fun reset() {
        minX = Float.MAX_VALUE
        minY = Float.MAX_VALUE
        maxX = Float.MAX_VALUE * -1
        maxY = Float.MAX_VALUE * -1
    }

    /** A painted path is a dot when it is small (a bullet, not a column) and roughly square (not a rule). */
    fun painted() {
        // An empty box means nothing was drawn since the last reset, so nothing is recorded.
        if (minX <= maxX) {
            val width = maxX - minX
            val height = maxY - minY
            // A dot is over half a point and at most 12 points on each side, with width no more
            // than twice the height and no less than half of it; an 8 by 3 path is a rule, not a
            // dot.
            if (width > 0.5f && height > 0.5f && width <= 12f && height <= 12f && width / height in 0.5f..2f)
                found.add(
                    DocumentPdfReader.Dot(
                        top = box.upperRightY - maxY,
                        left = minX - box.lowerLeftX,
                        bottom = box.upperRightY - minY,
                        right = maxX - box.lowerLeftX,
                    ),
                )
        }
        // Every paint ends the path, so the next path starts from an empty box.
        reset()
    }

    // path building
    override fun appendRectangle(first: Point2D, second: Point2D, third: Point2D, fourth: Point2D) =
        listOf(first, second, third, fourth).forEach { take(it.x.toFloat(), it.y.toFloat()) }

    /**
     * Images, clips and shadings are no paths of a bullet and are ignored.
     */
    override fun drawImage(pdImage: PDImage) {}
    override fun clip(windingRule: Int) {}
    override fun moveTo(x: Float, y: Float) = take(x, y)
    override fun lineTo(x: Float, y: Float) = take(x, y)
    override fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        take(x1, y1)
        take(x2, y2)
        take(x3, y3)
    }

    override fun getCurrentPoint(): Point2D = current
    /**
     * Closing returns to a point already taken, so the box does not change.
     */
    override fun closePath() {}

    // painting
    override fun endPath() = reset()
    override fun strokePath() = painted()
    override fun fillPath(windingRule: Int) = painted()
    override fun fillAndStrokePath(windingRule: Int) = painted()
    override fun shadingFill(shadingName: COSName?) {}
}
