package io.telrarel.orknux.server.design

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Blends an edited result back over the original along a mask.
 */
internal object MaskedComposite {

  /**
   * Composites [changed] over [original] within the editable region of [mask] — wherever
   * the mask is transparent. Feathering blurs the seam so the edit blends into the surroundings.
   */
  fun keepOutside(original: ByteArray, changed: ByteArray, mask: ByteArray, feather: Int = 0): ByteArray? {
    val src = decode(original) ?: return null
    // The edit and the mask are scaled to the original's size, so every index below addresses the
    // same pixel in all three.
    val edit = decode(changed)?.let { fitted(it, src.width, src.height) } ?: return null
    val width = src.width
    val height = src.height
    val weights = inpaintWeights(mask, width, height, feather) ?: return null
    val out = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until height) {
      for (x in 0 until width) {
        val t = weights[y * width + x]
        out.setRGB(x, y, when {
          t >= 1f -> edit.getRGB(x, y) // inside — let the edit through
          t <= 0f -> src.getRGB(x, y) // outside — the original pixel, untouched
          else -> blended(src.getRGB(x, y), edit.getRGB(x, y), t) // feather band
        })
      }
    }
    return ByteArrayOutputStream().use { bytes ->
      ImageIO.write(out, "png", bytes)
      bytes.toByteArray()
    }
  }

  /**
   * Keeps only the [changed] pixels inside the editable region of [mask], scaling each pixel's
   * alpha by its blend weight, so everything outside the selection turns transparent and the
   * feather band turns translucent.
   */
  fun changeOnly(original: ByteArray, changed: ByteArray, mask: ByteArray, feather: Int = 0): ByteArray? {
    val src = decode(original) ?: return null
    val edit = decode(changed)?.let { fitted(it, src.width, src.height) } ?: return null
    val width = src.width
    val height = src.height
    val weights = inpaintWeights(mask, width, height, feather) ?: return null
    val out = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until height) {
      for (x in 0 until width) {
        val pixel = edit.getRGB(x, y)
        // A fully opaque edit pixel with weight 0.5 ends up with alpha 128; weights of 0 clear the
        // pixel entirely.
        val alpha = ((pixel ushr 24) * weights[y * width + x]).roundToInt().coerceIn(0, 255)
        out.setRGB(x, y, (alpha shl 24) or (pixel and 0xFFFFFF))
      }
    }
    return PictureScaling.png(out)
  }

  /**
   * Blend weight across the canvas: 1 inside the editable region, 0 outside, and — when [feather]
   * is positive — a soft ramp (a separable box blur over the 0/1 mask) hugging the selection's
   * border.
   */
  private fun inpaintWeights(mask: ByteArray, width: Int, height: Int, feather: Int): FloatArray? {
    val maskPicture = decode(mask)?.let { fitted(it, width, height) } ?: return null
    val weights = FloatArray(width * height)
    // Mask pixels whose alpha is below OPAQUE_ENOUGH mark the editable region.
    for (y in 0 until height) {
      for (x in 0 until width) {
        // Mask weights start at 0, so opaque mask pixels keep the original and only pixels with
        // alpha below 128 become editable.
        if ((maskPicture.getRGB(x, y) ushr 24) < OPAQUE_ENOUGH) weights[y * width + x] = 1f
      }
    }
    if (feather > 0) feathered(weights, width, height, feather)
    return weights
  }

  /** Linearly mixes every ARGB channel of [inside] over [outside] by [t] (0..1). */
  private fun blended(outside: Int, inside: Int, t: Float): Int {
    var result = 0
    for (shift in intArrayOf(24, 16, 8, 0)) {
      val a = (outside ushr shift) and 0xFF
      val b = (inside ushr shift) and 0xFF
      result = result or ((a + (b - a) * t).roundToInt().coerceIn(0, 255) shl shift)
    }
    return result
  }

  /**
   * Softens the 0/1 mask edge in place with a separable box blur, [PASSES] times — repeated box
   * blurs approximate a gaussian. [feather] ≈ twice the blur radius the ramp spans on each side of
   * the edge.
   */
  private fun feathered(weights: FloatArray, width: Int, height: Int, feather: Int) {
    // Example: feather 9 gives reach 5, an 11-sample window; feather 1 or 2 gives reach 1.
    val reach = reachOf(feather, max(width, height))
    val line = FloatArray(max(width, height))
    repeat(PASSES) {
      for (y in 0 until height) blurLine(weights, y * width, 1, width, reach, line)
      // Rows then columns make one pass of a 2-D box blur; three passes bring the ramp close to a
      // gaussian.
      for (x in 0 until width) blurLine(weights, x, width, height, reach, line)
    }
  }

  // Blur radius for a feather width, kept between 1 and the longest side.
  internal fun reachOf(feather: Int, longest: Int): Int =
    ((feather + 1L) / 2).coerceIn(1L, max(1, longest).toLong()).toInt()

  // One 1-D box-blur pass over [count] samples spaced [stride] apart starting at [start]. Clamps
  // the window to each edge. Runs in O(count) via a sliding sum.
  private fun blurLine(weights: FloatArray, start: Int, stride: Int, count: Int, reach: Int, line: FloatArray) {
    // Copies the line first because the loop below overwrites weights while later steps still need
    // the unblurred values.
    for (i in 0 until count) line[i] = weights[start + i * stride]
    val window = 2 * reach + 1
    var sum = 0f
    // Primes the sum with the window centred on sample 0, repeating the edge sample for every
    // index before the start.
    for (i in -reach..reach) sum += line[i.coerceIn(0, count - 1)]
    for (i in 0 until count) {
      // Dividing by the full window even at the edges keeps a uniform line unchanged, because
      // clamping repeats the edge sample to fill the window.
      weights[start + i * stride] = sum / window
      // Slides the window one step: adds the sample entering on the right and drops the one
      // leaving on the left, both clamped so edge samples keep counting.
      val enter = (i + reach + 1).coerceAtMost(count - 1)
      val leave = (i - reach).coerceAtLeast(0)
      sum += line[enter] - line[leave]
    }
  }

  private fun decode(bytes: ByteArray): BufferedImage? = PictureScaling.read(bytes)

  private fun fitted(image: BufferedImage, width: Int, height: Int): BufferedImage =
    PictureScaling.fitted(image, width, height)

  // Number of box-blur passes used for feathering.
  private const val PASSES = 3

  // Alpha below which a mask pixel counts as transparent, i.e. editable.
  private const val OPAQUE_ENOUGH = 128
}
