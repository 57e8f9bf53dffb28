package io.telrarel.orknux.server.design

import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Pixel work on generated pictures — decode, resize, re-encode. */
internal object PictureScaling {

  /** Working sizes are multiples of this. */
  private const val BLOCK = 8

  /**
   * Any decode failure yields null, so callers see only a missing picture and never an exception.
   */
  fun read(bytes: ByteArray): BufferedImage? = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull()

  fun png(image: BufferedImage): ByteArray = ByteArrayOutputStream().use { out ->
    ImageIO.write(image, "png", out)
    out.toByteArray()
  }

  /**
   * Scales [image] to exactly [width] × [height], returning it unchanged when it already has
   * that size.
   */
  fun fitted(image: BufferedImage, width: Int, height: Int): BufferedImage {
    if (image.width == width && image.height == height) return image
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { out ->
      val g = out.createGraphics()
      // Area averaging is used only when neither side grows; if any side enlarges, the whole image
      // is drawn with bicubic interpolation instead.
      if (width <= image.width && height <= image.height) {
        // Downscaling: average the source pixels.
        g.drawImage(image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING), 0, 0, null)
      } else {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(image, 0, 0, width, height, null)
      }
      g.dispose()
    }
  }

  /**
   * The working size for a picture whose longest side is [longest]: the largest size with both
   * sides on [BLOCK] that keeps the picture's proportions, or null when it already fits.
   */
  fun workingSize(width: Int, height: Int, longest: Int): Pair<Int, Int>? {
    // A picture whose longest side is already within the limit returns null, meaning no resize is
    // needed.
    if (maxOf(width, height) <= longest) return null
    val factor = longest.toDouble() / maxOf(width, height)
    // Sides are rounded down to a multiple of 8 and never go below 8. For example, 3000×2000 with
    // longest 1024 gives 1024×680.
    fun side(of: Int) = maxOf(BLOCK, (of * factor).toInt() / BLOCK * BLOCK)
    return side(width) to side(height)
  }
}
