package io.telrarel.orknux.server.plugin

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Rewrites newer CSS colour notation in an SVG (`hsl()`/`hsla()`, `rgba()`,
 * slash alpha, space-separated `rgb()`, 4-digit and 8-digit hex, keyword
 * `transparent`) to plain `#rrggbb`, moving any alpha into the matching
 * opacity property. Anything this can't parse is returned as-is.
 */
object SvgColours {
    /**
     * Quick check whether [normalized] can find anything to rewrite; if not,
     * the SVG is returned unchanged.
     */
    private val NEWER =
            Regex(
                    "hsla?\\(|rgba\\(|rgb\\([^)]*/|" +
                            "#[0-9a-fA-F]{4}\\b|#[0-9a-fA-F]{8}\\b|transparent|" +
                            "rgb\\(\\s*[\\d.]+%?\\s+[\\d.]",
                    RegexOption.IGNORE_CASE,
            )

    fun normalized(svg: String): String {
        // Fast path that avoids tag and style scanning for SVGs with only plain colours.
        if (!NEWER.containsMatchIn(svg)) return svg
        // Declarations inside `<style>` rule bodies are rewritten first, then
        // the attributes of every tag.
        val styled =
                STYLE_BLOCK.replace(svg) { block ->
                    block.groupValues[1] +
                            BLOCK.replace(block.groupValues[2]) { m ->
                                "{" + declarations(m.groupValues[1]) + "}"
                            } + block.groupValues[3]
                }
        return TAG.replace(styled) { tag -> element(tag.groupValues[0]) }
    }

    // Rewrites colour values in `name: value` declarations; alpha goes into
    // the matching opacity declaration. lighting-color and color have no
    // opacity property, so their alpha is dropped.
    private fun declarations(css: String): String {
        val parts = css.split(';')
        val opacities = LinkedHashMap<String, Double>()
        val rewritten =
                parts.map { part ->
                            val colon = part.indexOf(':')
                            if (colon < 0) return@map part
                            val name = part.substring(0, colon).trim().lowercase()
                            // Only colour properties are touched. Everything else, including the
                            // opacity declarations themselves, passes through unchanged here.
                            if (name !in OPACITY) return@map part
                            val value = part.substring(colon + 1)
                            // `!important` is stripped before parsing and re-appended after the
                            // hex.
                            val important = "!important" in value
                            val plain = value.replace("!important", "").trim()
                            // A value this cannot parse keeps its original text, spacing included.
                            val (hex, alpha) = parsed(plain) ?: return@map part
                            OPACITY[name]?.let { property ->
                                if (alpha < 1.0) opacities[property] = alpha
                            }
                            "${part.substring(0, colon + 1)} $hex${if (important) " !important" else ""}"
                        }
                        .toMutableList()

        for ((name, alpha) in opacities) {
            val at = rewritten.indexOfFirst { it.substringBefore(':').trim().lowercase() == name }
            if (at >= 0) {
                // The same multiplication applies to declarations. An existing `fill-opacity: 0.5`
                // with alpha 0.5 becomes `0.25`.
                val was = rewritten[at].substringAfter(':').trim().toDoubleOrNull() ?: 1.0
                rewritten[at] = " $name: ${number(was * alpha)}"
            } else {
                // The new declaration is inserted after the last non-blank part, so a trailing `;`
                // stays at the end.
                val last = rewritten.indexOfLast { it.isNotBlank() }
                rewritten.add(last + 1, " $name: ${number(alpha)}")
            }
        }
        return rewritten.joinToString(";")
    }

    /** Colour -> alpha property. Null means alpha is not split off. */
    private val OPACITY =
            mapOf(
                    "fill" to "fill-opacity",
                    "stroke" to "stroke-opacity",
                    "stop-color" to "stop-opacity",
                    "flood-color" to "flood-opacity",
                    "lighting-color" to null,
                    "color" to null,
            )

    private val TAG = Regex("<([A-Za-z][\\w:.-]*)(\\s[^<>]*?)?(/?)>")

    /** The quoted value lands in group 4 (double) or group 5 (single). */
    private val ATTRIBUTE = Regex("([\\w:.-]+)(\\s*=\\s*)(\"([^\"]*)\"|'([^']*)')")

    /** `<style>` elements: opening tag, content and closing tag. */
    private val STYLE_BLOCK = Regex("(<style[^>]*>)(.*?)(</style>)", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    /** CSS rule bodies: `selector { declarations }`. */
    private val BLOCK = Regex("\\{([^{}]*)\\}")

    private fun element(tag: String): String {
        val attributes = ATTRIBUTE.findAll(tag).toList()
        if (attributes.isEmpty()) return tag

        // Attributes are replaced right to left so the ranges of those not
        // yet visited stay valid; alpha values are collected and written as
        // opacity attributes afterwards.
        val opacities = linkedMapOf<String, Double>()
        var out = tag
        // Working from the last match backwards keeps the earlier match ranges pointing at the
        // same text in `out`.
        for (attribute in attributes.asReversed()) {
            val name = attribute.groupValues[1]
            val value = attribute.groupValues[4].ifEmpty { attribute.groupValues[5] }
            val replacement =
                    when {
                        // A `style` attribute gets the same declaration rewriting as `<style>`
                        // rule bodies. Its alpha lands inside the style, not as a separate
                        // attribute.
                        name.equals("style", ignoreCase = true) -> declarations(value)
                        name in OPACITY -> {
                            val (hex, alpha) = parsed(value) ?: continue
                            OPACITY[name]?.let { property ->
                                if (alpha < 1.0) opacities[property] = alpha
                            }
                            hex
                        }
                        else -> continue
                    }
            // Reuses the attribute's own quote character so single-quoted values stay
            // single-quoted.
            val quote = attribute.groupValues[3].first()
            out =
                    out.replaceRange(
                            attribute.range,
                            "$name${attribute.groupValues[2]}$quote$replacement$quote",
                    )
        }
        if (opacities.isEmpty()) return out

        for ((name, alpha) in opacities) {
            // The tag is re-scanned because `out` has changed since `attributes` was matched.
            val held = ATTRIBUTE.findAll(out).firstOrNull { it.groupValues[1] == name }
            out =
                    if (held != null) {
                        val was =
                                held.groupValues[4].ifEmpty { held.groupValues[5] }
                                        .trim()
                                        .toDoubleOrNull() ?: 1.0
                        // An existing opacity is multiplied by the colour alpha. For example,
                        // `fill-opacity="0.5"` with alpha 0.5 becomes `0.25`. A non-numeric
                        // existing value counts as 1.
                        out.replaceRange(held.range, "$name=\"${number(was * alpha)}\"")
                    } else {
                        // The new attribute goes just before `/>` or `>`, so `<rect
                        // fill="#f008"/>` ends as `<rect fill="#ff0000" fill-opacity="0.533"/>`.
                        val end = if (out.endsWith("/>")) out.length - 2 else out.length - 1
                        out.substring(0, end).trimEnd() +
                                " $name=\"${number(alpha)}\"" +
                                out.substring(end)
                    }
        }
        return out
    }

    /**
     * The colour value as `#rrggbb` plus its alpha (1.0 when opaque), or null
     * when [value] is not a colour form this rewrites.
     */
    internal fun parsed(value: String): Pair<String, Double>? {
        val said = value.trim()
        // Fully transparent black. The caller writes alpha 0 into the opacity property.
        if (said.equals("transparent", ignoreCase = true)) return "#000000" to 0.0
        if (said.startsWith("#") && (said.length == 5 || said.length == 9)) {
            val digits = said.drop(1)
            if (digits.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                val hex = if (said.length == 5) digits.map { "$it$it" }.joinToString("") else digits
                // For eight digits the last two are the alpha byte. Four digits are doubled first,
                // so `#f008` becomes `ff000088` and gives `#ff0000` with alpha 0x88 / 255 ≈ 0.533.
                return "#${hex.take(6).lowercase()}" to hex.substring(6).toInt(16) / 255.0
            }
        }
        val match = FUNCTION.find(said) ?: return null
        val kind = match.groupValues[1].lowercase()
        val body = match.groupValues[2]
        // Alpha comes after a slash or as a fourth channel; a comma-separated
        // rgb() without alpha needs no rewriting.
        val (channels, rawAlpha) = body.split('/').let { it[0] to it.getOrNull(1) }
        // Splitting on both comma and space accepts both syntaxes. `rgba(1,2,3,0.5)` yields four
        // parts, and the fourth is the alpha.
        val parts = channels.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        val alphaWord = rawAlpha?.trim() ?: parts.getOrNull(3)
        if (parts.size < 3) return null
        // A legacy `rgb(1, 2, 3)` is already plain, so it is left untouched by returning null.
        if (kind == "rgb" && alphaWord == null && ',' in body) return null
        // Alpha is clamped to 0..1. An alpha word that does not parse counts as opaque.
        val alpha = alphaWord?.let { fraction(it)?.coerceIn(0.0, 1.0) } ?: 1.0

        val (r, g, b) =
                if (kind.startsWith("rgb")) {
                    val channels = parts.take(3).map { channel(it) ?: return null }
                    Triple(channels[0], channels[1], channels[2])
                } else {
                    val h = parts[0].removeSuffix("deg").toDoubleOrNull() ?: return null
                    val s = (parts[1].removeSuffix("%").toDoubleOrNull() ?: return null) / 100
                    val l = (parts[2].removeSuffix("%").toDoubleOrNull() ?: return null) / 100
                    hsl(h, s.coerceIn(0.0, 1.0), l.coerceIn(0.0, 1.0))
                }
        // Channels are already clamped to 0..255, so each one always formats as exactly two hex
        // digits.
        return "#%02x%02x%02x".format(r, g, b) to alpha
    }

    private fun channel(said: String): Int? =
            if (said.endsWith("%")) {
                // Percentages scale to 0..255, so 50% gives 127.5, which rounds to 128.
                // Out-of-range channels are clamped rather than rejected.
                said.removeSuffix("%").toDoubleOrNull()?.let { (it * 2.55).roundToInt().coerceIn(0, 255) }
            } else {
                said.toDoubleOrNull()?.let { it.roundToInt().coerceIn(0, 255) }
            }

    private fun fraction(said: String): Double? =
            if (said.endsWith("%")) said.removeSuffix("%").toDoubleOrNull()?.let { it / 100 }
            else said.toDoubleOrNull()

    private fun hsl(hue: Double, saturation: Double, lightness: Double): Triple<Int, Int, Int> {
        val chroma = (1 - abs(2 * lightness - 1)) * saturation
        // Folds any hue into [0, 6) sectors. For example, -30deg becomes 330, and 330 / 60 = 5.5
        // falls in the `else` sector.
        val h = ((hue % 360) + 360) % 360 / 60
        val x = chroma * (1 - abs(h % 2 - 1))
        val (r, g, b) =
                when (h.toInt()) {
                    0 -> Triple(chroma, x, 0.0)
                    1 -> Triple(x, chroma, 0.0)
                    2 -> Triple(0.0, chroma, x)
                    3 -> Triple(0.0, x, chroma)
                    4 -> Triple(x, 0.0, chroma)
                    else -> Triple(chroma, 0.0, x)
                }
        val m = lightness - chroma / 2
        // Adds the lightness offset back and clamps against rounding drift at the ends of the
        // range.
        fun byte(v: Double) = ((v + m) * 255).roundToInt().coerceIn(0, 255)
        return Triple(byte(r), byte(g), byte(b))
    }

    /** Compact rendering of a fraction, with at most three decimals. */
    private fun number(value: Double): String =
            "%.3f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.').ifEmpty { "0" }

    private val FUNCTION =
            Regex("^(rgba?|hsla?)\\(([^)]*)\\)$", RegexOption.IGNORE_CASE)
}
