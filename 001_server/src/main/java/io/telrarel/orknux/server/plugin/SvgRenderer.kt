package io.telrarel.orknux.server.plugin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.StringReader
import javax.imageio.ImageIO
import org.apache.batik.transcoder.TranscoderException
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.ImageTranscoder
import org.springframework.stereotype.Component

/**
 * Draws SVG markup as a PNG through Batik, for those who show a vector drawing where only a
 * picture goes: diagram and wireframe previews, SVGs put into documents, and agents' drawings.
 */
@Component
class SvgRenderer {

    /** What drawing an SVG gave: the picture, or why it could not be drawn. */
    sealed interface Drawing {
        /** The PNG and its size in pixels. */
        class Drawn(val png: ByteArray, val width: Int, val height: Int) : Drawing

        /**
         * Why the SVG was not drawn, worded to be shown to the caller.
         */
        class Refused(val reason: String) : Drawing
    }

    /**
     * Draws [svg] [width] pixels wide, its height kept in proportion; without a width, at its own
     * size times [scale]. A null [background] leaves it transparent.
     */
    fun png(svg: String, width: Int?, scale: Double = 1.0, background: Color? = Color.WHITE): Drawing {
        // Checked before drawing, so no image is built for an out-of-range width.
        if (width != null && width !in 1..MOST) return Drawing.Refused("A drawing is 1 to $MOST pixels wide, not $width.")
        val drawer = Drawer()
        if (width != null) drawer.addTranscodingHint(ImageTranscoder.KEY_WIDTH, width.toFloat())
        if (background != null) drawer.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, background)
        // The scale applies only without a width; with a width, Batik sizes the drawing from it.
        drawer.scale = if (width == null) scale else 1.0
        return try {
            drawer.transcode(TranscoderInput(StringReader(svg)), null)
            // Stays null when Batik never handed over an image.
            val picture = drawer.picture ?: return Drawing.Refused("The SVG drew nothing.")
            val bytes = ByteArrayOutputStream()
            ImageIO.write(picture, "png", bytes)
            Drawing.Drawn(bytes.toByteArray(), picture.width, picture.height)
        } catch (refused: TranscoderException) {
            // Batik may wrap the cause, whose message is used when its own is null.
            Drawing.Refused("The SVG could not be drawn: ${refused.message ?: refused.exception?.message ?: "it is not valid SVG"}")
        } catch (refused: RuntimeException) {
            // Other runtime failures while drawing are also answered as a refusal instead of
            // escaping.
            Drawing.Refused("The SVG could not be drawn: ${refused.message ?: refused.javaClass.simpleName}")
        }
    }

    /** Keeps the picture Batik draws instead of writing it, and scales a drawing of its own size. */
    private class Drawer : ImageTranscoder() {
        var picture: BufferedImage? = null
        var scale: Double = 1.0

        override fun createImage(width: Int, height: Int): BufferedImage {
            // Caps both sides, scaled own-size drawings included: a 1000-pixel-wide SVG at scale
            // 10 would be 10000 wide and is refused.
            if (width > MOST || height > MOST) throw TranscoderException("the drawing would be ${width}x$height pixels, over $MOST")
            return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        }

        /**
         * The image is kept in memory, since transcode is given a null output.
         */
        override fun writeImage(image: BufferedImage, output: TranscoderOutput?) {
            picture = image
        }

        override fun setImageSize(docWidth: Float, docHeight: Float) {
            // Only an own-size drawing is scaled: a 200x100 SVG at scale 2 becomes 400x200.
            if (scale != 1.0 && !hints.containsKey(KEY_WIDTH) && !hints.containsKey(KEY_HEIGHT)) {
                super.setImageSize((docWidth * scale).toFloat(), (docHeight * scale).toFloat())
            } else {
                super.setImageSize(docWidth, docHeight)
            }
        }
    }

    private companion object {
        /** The widest or tallest picture drawn, in pixels. */
        const val MOST = 8192
    }
}
