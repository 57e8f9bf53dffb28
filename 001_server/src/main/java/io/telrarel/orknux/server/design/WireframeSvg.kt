/*
 * Turns a list of wireframe elements into one SVG document string, or null when the list is empty.
 * `drawing` sizes the canvas from every element's extent and writes the shared `<defs>`, the paper
 * background and then each element through `element`. `element` picks shapes per element type and
 * delegates to `box`, `border`/`strokeOf`/`paint` for outlines and colours, and to `centred`,
 * `wrapped`, `text`, `wrap` and `fitted` for lettering. The `gradients` counter is instance state
 * shared across those helpers so that inline marker and gradient ids stay distinct within one
 * drawing.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.design.WireframeStyle.number
import kotlin.math.abs

/**
 * Renders a drawing to a standalone SVG string: same bounding box and `PAD`
 * inset, frames first, then everything else on top. Shadows become SVG
 * `<filter>`s built from `WireframeStyle.Shadow.blur`/`dy`/`opacity`, and a
 * gradient fill uses `WireframeStyle.line` for its `<linearGradient>`
 * coordinates.
 */
class WireframeSvg {
    /** A stroke, resolved. [colour] null draws no line at all. */
    private data class Stroke(val colour: String?, val width: Double, val dashes: String?)

    /**
     * Numbers the inline `<defs>` ids handed out during one drawing, for coloured arrowheads
     * (`wf-head-N`) and gradient fills (`wf-fill-N`); both share one sequence, so no two ids
     * repeat.
     */
    private var gradients = 0

    /**
     * Synchronized because `gradients` is reset and incremented while the output is built, and two
     * drawings running at once on one instance would interleave the counter.
     */
    @Synchronized
    fun drawing(elements: List<WireframeElement>): String? {
        if (elements.isEmpty()) return null
        // Extents use both `x` and `x + w` so that negative sizes, such as a line drawn up or
        // left, still count. For example, x=10 and w=-30 give min(10, -20) = -20, so left = -44
        // with the pad.
        val left = elements.minOf { minOf(it.x, it.x + it.w) } - PAD
        val top = elements.minOf { minOf(it.y, it.y + it.h) } - PAD
        val right = elements.maxOf { maxOf(it.x, it.x + it.w) } + PAD
        val bottom = elements.maxOf { maxOf(it.y, it.y + it.h) } + PAD
        // At least 1, so a degenerate canvas still gets a positive width and height in the SVG
        // attributes and the viewBox.
        val width = maxOf(1, right - left)
        val height = maxOf(1, bottom - top)
        // Resetting per call makes the ids in each output start from 1, independent of earlier
        // drawings.
        gradients = 0
        val out = StringBuilder()
        out.append("""<svg xmlns="http://www.w3.org/2000/svg" width="$width" height="$height" """)
            .append("""viewBox="$left $top $width $height" font-family="$FONT">""")
        // The shared solid arrowhead, used by arrows drawn in the default ink.
        out.append(
            """<defs><marker id="wf-arrowhead" viewBox="0 0 10 10" refX="9" refY="5" markerWidth="8" """ +
                """markerHeight="8" orient="auto"><path d="M 0 0 L 10 5 L 0 10 z" fill="$INK"/></marker>""",
        )
        // Two drop-shadow filters per preset, one for boxes and one for lines: a blurred, offset
        // copy of the source alpha flooded black, merged under the graphic.
        WireframeStyle.Shadow.entries
            .filter { it != WireframeStyle.Shadow.NONE }
            .forEach { preset ->
                listOf(
                    """<filter id="wf-shadow-${preset.key}" x="-50%" y="-50%" width="200%" height="200%">""",
                    // A line may be zero wide or high, so its filter region spans the canvas in user space.
                    """<filter id="wf-line-shadow-${preset.key}" filterUnits="userSpaceOnUse" x="$left" y="$top" width="$width" height="$height">""",
                ).forEach { open ->
                    out.append(open)
                        .append("""<feGaussianBlur in="SourceAlpha" stdDeviation="${number(preset.blur / 2.0)}"/>""")
                        .append("""<feOffset dy="${preset.dy}" result="blurred"/>""")
                        .append("""<feFlood flood-color="#000000" flood-opacity="${preset.opacity}"/>""")
                        .append("""<feComposite in2="blurred" operator="in"/><feMerge><feMergeNode/><feMergeNode in="SourceGraphic"/></feMerge>""")
                        .append("</filter>")
                }
            }
        // Per-element `<defs>` written later, for coloured arrowheads and gradients, open their
        // own blocks, since this one is already closed.
        out.append("</defs>")
        // Paper behind everything.
        out.append("""<rect x="$left" y="$top" width="$width" height="$height" fill="$PAPER"/>""")
        // SVG paints in document order, so frames are written first and every other element lands
        // on top of them; within each group the input order is kept.
        elements.filter { it.type == WireframeElementType.FRAME }.forEach { element(out, it) }
        elements.filter { it.type != WireframeElementType.FRAME }.forEach { element(out, it) }
        return out.append("</svg>").toString()
    }

    /**
     * Draws one element at its own user-space coordinates. A null `look.color` means each type
     * falls back to its own default text or label colour.
     */
    private fun element(out: StringBuilder, element: WireframeElement) {
        val x = element.x
        val y = element.y
        val w = element.w
        val h = element.h
        val look = WireframeStyle.look(element.props)
        val ink = look.color
        when (element.type) {
            WireframeElementType.FRAME -> {
                // The canvas, named. The label sits above the outline.
                box(out, element, look, fill = WHITE, stroke = INK, strokeWidth = 1.5, radius = 10)
                element.text?.let {
                    // Only the first line of the cleaned label is used, 6 units above the top edge
                    // and not fitted to the width.
                    text(out, x, y - 6, clean(it).lineSequence().first(), 12, ink ?: MUTED)
                }
            }
            WireframeElementType.RECT -> {
                // A gray box with its text centred.
                box(out, element, look, fill = SHADE, stroke = MUTED, strokeWidth = 1.0, radius = 6)
                centred(out, element, 14, ink ?: INK)
            }
            WireframeElementType.TEXT -> {
                // `abs(it) <= MAX_VALUE` rejects NaN and both infinities before `toInt`. A size of
                // 300.7 becomes 300 and is then clamped to 200; NaN or a non-number falls back to
                // 14.
                val size =
                    (element.props["size"] as? Number)?.toDouble()?.takeIf { abs(it) <= Double.MAX_VALUE }
                        ?.toInt()?.coerceIn(6, 200) ?: 14
                val bold = element.props["weight"]?.toString()?.trim()?.lowercase() == "bold"
                // Bare words: draw nothing but them. No frame, no fill.
                box(out, element, look, fill = null, stroke = null, strokeWidth = 1.0, radius = 0)
                wrapped(out, element.text, x, y, w, h, size, ink ?: INK, bold, alignCentre = false)
            }
            WireframeElementType.BUTTON -> {
                // Only a `variant` of "primary", compared after trimming and lower-casing, gives
                // the dark face; the label then defaults to white on it.
                val filled = element.props["variant"]?.toString()?.trim()?.lowercase() == "primary"
                val face = if (filled) "#52525b" else WHITE
                face.let { fill ->
                    box(
                        out, element, look, fill = fill, stroke = if (filled) FILLED else INK,
                        strokeWidth = 1.5, radius = 8,
                    )
                }
                centred(out, element, 14, ink ?: if (filled) WHITE else INK)
            }
            WireframeElementType.INPUT -> {
                box(out, element, look, fill = WHITE, stroke = MUTED, strokeWidth = 1.0, radius = 6)
                element.text?.let {
                    // The placeholder baseline sits 5 below the vertical middle, 12 in from the
                    // left, and is fitted to the width less 24. For w=200 that is 176 / (14 ×
                    // 0.56) ≈ 22.4, so at most 22 characters.
                    text(
                        out, x + 12, y + h / 2 + 5,
                        fitted(clean(it).lineSequence().first(), w - 24, 14), 14, ink ?: MUTED,
                    )
                }
            }
            WireframeElementType.IMAGE -> {
                box(out, element, look, fill = SHADE, stroke = MUTED, strokeWidth = 1.0, radius = 4)
                // The crossed lines are what say "picture here" at a glance.
                out.append("""<line x1="$x" y1="$y" x2="${x + w}" y2="${y + h}" stroke="$MUTED" stroke-width="1"/>""")
                out.append("""<line x1="${x + w}" y1="$y" x2="$x" y2="${y + h}" stroke="$MUTED" stroke-width="1"/>""")
                // The caption is centred 8 above the bottom edge, at 12 px, fitted to the width
                // less 12.
                element.text?.let { text(out, x + w / 2, y + h - 8, fitted(clean(it).lineSequence().first(), w - 12, 12), 12, ink ?: MUTED, anchor = "middle") }
            }
            WireframeElementType.NOTE -> {
                // A note that says something, so it wraps and fills from the top.
                box(out, element, look, fill = NOTE, stroke = MUTED, strokeWidth = 1.0, radius = 2, dashed = true)
                // The text area is inset 10 on every side, so a box 200 wide wraps within 180.
                wrapped(out, element.text, x + 10, y + 10, w - 20, h - 20, 13, ink ?: INK, false, false)
            }
            WireframeElementType.LINE, WireframeElementType.ARROW -> {
                // A line has no box, so its stroke comes straight from `border` with the default
                // ink at 1.5 wide.
                val stroke = border(look, colour = INK, width = 1.5)
                val arrow =
                    if (element.type == WireframeElementType.ARROW) {
                        // Only the default ink can share the single predefined black arrowhead.
                        // When the look removes the stroke, `stroke.colour` is null, so this
                        // branch is skipped and the new head is painted in the default ink.
                        if (stroke.colour == INK) {
                            """ marker-end="url(#wf-arrowhead)""""
                        } else {
                            // A coloured arrow gets its own head in its colour.
                            val id = "wf-head-${++gradients}"
                            val colour = stroke.colour ?: INK
                            out.append("""<defs><marker id="$id" viewBox="0 0 10 10" refX="9" refY="5" markerWidth="8" markerHeight="8" orient="auto">""")
                                .append("""<path d="M 0 0 L 10 5 L 0 10 z"${paint("fill", colour)}/></marker></defs>""")
                            """ marker-end="url(#$id)""""
                        }
                    } else {
                        ""
                    }
                // Unlike `box`, negative `w` and `h` are kept here, so the line runs from (x, y)
                // to (x + w, y + h) in any direction.
                out.append("""<line x1="$x" y1="$y" x2="${x + w}" y2="${y + h}"""")
                    .append(strokeOf(stroke))
                    .append(""" fill="none"""")
                    .append(arrow)
                // A line takes the line variant of the shadow filter when the look sets one other
                // than NONE.
                look.shadow?.takeIf { it != WireframeStyle.Shadow.NONE }
                    ?.let { out.append(""" filter="url(#wf-line-shadow-${it.key})"""") }
                out.append("""/>""")
            }
            // The outer `when` limits this branch to three types, so the inner `else` draws only
            // the checkbox. Each branch yields the control's width, which places the label.
            WireframeElementType.TOGGLE, WireframeElementType.CHECKBOX, WireframeElementType.RADIO -> {
                // The control, then its label.
                box(out, element, look, fill = null, stroke = null, strokeWidth = 1.0, radius = 0)
                val midY = y + h / 2
                val checked = look.checked
                val controlWidth =
                    when (element.type) {
                        WireframeElementType.TOGGLE -> {
                            // The toggle is a 32×18 pill centred on `midY`, filled dark when
                            // checked.
                            out.append(
                                """<rect x="$x" y="${midY - 9}" width="32" height="18" rx="9" """ +
                                    """fill="${if (checked) FILLED else WHITE}" stroke="${if (checked) FILLED else MUTED}" """ +
                                    """stroke-width="1.5"/>""",
                            )
                            // The knob sits at the right end (x + 23) when checked and at the left
                            // end (x + 9) when not.
                            out.append(
                                """<circle cx="${if (checked) x + 23 else x + 9}" cy="$midY" r="6" """ +
                                    """fill="${if (checked) WHITE else MUTED}"/>""",
                            )
                            32
                        }
                        WireframeElementType.RADIO -> {
                            out.append("""<circle cx="${x + 8}" cy="$midY" r="7.5" fill="$WHITE" stroke="$INK" stroke-width="1.5"/>""")
                            if (checked) out.append("""<circle cx="${x + 8}" cy="$midY" r="4" fill="$INK"/>""")
                            16
                        }
                        else -> {
                            out.append(
                                """<rect x="$x" y="${midY - 8}" width="16" height="16" rx="3" """ +
                                    """fill="${if (checked) FILLED else WHITE}" stroke="${if (checked) FILLED else INK}" """ +
                                    """stroke-width="1.5"/>""",
                            )
                            if (checked) {
                                // The tick runs from (x + 4, midY) down to (x + 7, midY + 3) and
                                // up to (x + 12, midY - 3), all inside the 16-wide box.
                                out.append(
                                    """<path d="M ${x + 4} $midY L ${x + 7} ${midY + 3} L ${x + 12} ${midY - 3}" """ +
                                        """fill="none" stroke="$WHITE" """,
                                )
                                out.append("""stroke-width="1.8" stroke-linecap="round" stroke-linejoin="round"/>""")
                            }
                            16
                        }
                    }
                // The label starts 8 past the control and is fitted to the width that remains. For
                // a toggle 200 wide, that is 200 - 32 - 8 = 160.
                element.text?.let { label ->
                    val room = w - controlWidth - 8
                    text(
                        out, x + controlWidth + 8, midY + 5,
                        fitted(clean(label).lineSequence().first(), room, 14), 14, ink ?: INK,
                    )
                }
            }
        }
    }

    /**
     * Resolve a drawn outline. When the look sets no border part, the
     * element's own defaults apply; otherwise the look's parts win.
     */
    private fun border(
        look: WireframeStyle.Look,
        colour: String?,
        width: Double,
        dashed: Boolean = false,
    ): Stroke {
        // With no border part set on the look, the caller's defaults pass through unchanged; a
        // dashed default uses the fixed "4 3" pattern.
        if (look.borderWidth == null && look.borderStyle == null && look.borderColor == null) {
            return Stroke(colour, width, if (dashed) "4 3" else null)
        }
        val weight = look.borderWidth?.toDouble() ?: width
        // A dashed default survives only if the caller also gave a colour. Otherwise any single
        // border part switches the style to solid.
        val style =
            look.borderStyle
                ?: if (dashed && colour != null) WireframeStyle.BorderStyle.DASHED else WireframeStyle.BorderStyle.SOLID
        // A NONE style or a zero or negative width yields a stroke with no colour, which
        // `strokeOf` writes as `stroke="none"`.
        if (style == WireframeStyle.BorderStyle.NONE || weight <= 0.0) {
            return Stroke(colour = null, width = 0.0, dashes = null)
        }
        val dashes =
            when (style) {
                // Dash and gap scale with the weight but never drop below 4 and 3: weight 1 gives
                // "4 3", and weight 2 gives "6 4". Dotted weight 2 gives "2 2".
                WireframeStyle.BorderStyle.DASHED -> "${number(maxOf(4.0, weight * 3))} ${number(maxOf(3.0, weight * 2))}"
                WireframeStyle.BorderStyle.DOTTED -> "${number(weight)} ${number(weight)}"
                else -> null
            }
        // Falls back to ink last, so an element with no default stroke, such as TEXT, shows an
        // ink-coloured outline once the look sets only a border width or style.
        return Stroke(look.borderColor ?: colour ?: INK, weight, dashes)
    }

    private fun strokeOf(stroke: Stroke): String {
        val colour = stroke.colour ?: return """ stroke="none""""
        return paint("stroke", colour)
            .plus(""" stroke-width="${number(stroke.width)}"""")
            .plus(stroke.dashes?.let { """ stroke-dasharray="$it"""" } ?: "")
    }

    /**
     * A colour as a `fill`/`stroke` attribute, plus a separate
     * `<kind>-opacity` attribute only when the colour is translucent.
     */
    private fun paint(kind: String, colour: String): String {
        // `WireframeStyle.opaque` splits the colour into a hex value and an opacity, because the
        // SVG attributes here carry opacity separately.
        val (hex, opacity) = WireframeStyle.opaque(colour)
        return " $kind=\"$hex\"" +
            (if (opacity < 1.0) " $kind-opacity=\"${number(opacity)}\"" else "")
    }

    /**
     * One positioned box: fill (a solid, a gradient, or none), stroke, shadow
     * and rounded corners. A box with nothing to draw emits nothing.
     */
    private fun box(
        out: StringBuilder,
        element: WireframeElement,
        look: WireframeStyle.Look,
        fill: String?,
        stroke: String?,
        strokeWidth: Double,
        radius: Int,
        dashed: Boolean = false,
    ) {
        val x = element.x
        val y = element.y
        // Sizes are clamped at zero, since a negative SVG rect width or height is an error rather
        // than a flip.
        val w = maxOf(0, element.w)
        val h = maxOf(0, element.h)
        val border = border(look, colour = stroke, width = strokeWidth, dashed = dashed)
        val filter = look.shadow?.takeIf { it != WireframeStyle.Shadow.NONE }
        val painted: String? =
            when (val fillStyle = look.fill) {
                // No fill on the look: the element's own default, if any.
                null -> fill?.let { paint("fill", it) }
                is WireframeStyle.Fill.Solid -> paint("fill", fillStyle.colour)
                is WireframeStyle.Fill.Gradient -> {
                    // Each gradient box gets a fresh id and its own `<defs>`, written just before
                    // the rect that uses it. `WireframeStyle.line` turns the angle into endpoints
                    // over this box in user space.
                    val id = "wf-fill-${++gradients}"
                    val (fx, fy, tx, ty) = WireframeStyle.line(fillStyle.angle, x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble())
                    out.append("""<defs><linearGradient id="$id" gradientUnits="userSpaceOnUse" """)
                        .append("""x1="${number(fx.toDouble())}" y1="${number(fy.toDouble())}" """)
                        .append("""x2="${number(tx.toDouble())}" y2="${number(ty.toDouble())}">""")
                    fillStyle.stops.forEach { stop ->
                        val (hex, opacity) = WireframeStyle.opaque(stop.colour)
                        // Stop offsets are written as percentages of the gradient line.
                        out.append("""<stop offset="${number(stop.at)}%" stop-color="$hex"""")
                        if (opacity < 1.0) out.append(""" stop-opacity="${number(opacity)}"""")
                        out.append("/>")
                    }
                    out.append("</linearGradient></defs>")
                    """ fill="url(#$id)""""
                }
            }
        // Nothing would draw: no fill, no ink, no lift.
        if (painted == null && border.colour == null && filter == null) return
        // `look.radius` overrides the per-type corner radius.
        out.append("""<rect x="$x" y="$y" width="$w" height="$h" rx="${look.radius ?: radius}"""")
            .append(painted ?: """ fill="none"""")
            .append(strokeOf(border))
            .append(filter?.let { """ filter="url(#wf-shadow-${it.key})"""" } ?: "")
            .append("/>")
    }

    /** The element's text, wrapped and centred in its box. */
    private fun centred(out: StringBuilder, element: WireframeElement, size: Int, colour: String) {
        val text = element.text ?: return
        val words = clean(text)
        if (words.isBlank()) return
        // The line limit is how many line heights fit in the height, at least 1, and the wrap
        // width is the box width less 16.
        val lines = wrap(words, element.w - 16, size, maxOf(1, element.h / lineHeight(size)))
        // Starts half the extra lines' height above the vertical centre, then drops the baseline
        // by 7/20 of the size so the glyphs sit visually centred. For y=0, h=40 and size 14: one
        // line gives 20 + 4 = 24; two lines give 20 - 9 + 4 = 15, then 34.
        val first = (element.y + element.h / 2) - (lines.size - 1) * lineHeight(size) / 2 + size * 7 / 20
        lines.forEachIndexed { number, line ->
            text(
                out, element.x + element.w / 2, first + number * lineHeight(size),
                line, size, colour, anchor = "middle",
            )
        }
    }

    /**
     * Words wrapped to the width and drawn from the top of the box, as many
     * lines as fit in its height.
     */
    private fun wrapped(
        out: StringBuilder,
        said: String?,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        size: Int,
        colour: String,
        bold: Boolean,
        alignCentre: Boolean,
    ) {
        // Unlike `centred`, the first baseline sits one font size below `y`, so text hangs from
        // the top edge.
        said ?: return
        val words = clean(said)
        if (words.isBlank()) return
        val lines = wrap(words, w, size, maxOf(1, h / lineHeight(size)))
        lines.forEachIndexed { number, line ->
            text(
                out, if (alignCentre) x + w / 2 else x, y + size + number * lineHeight(size),
                line, size, colour, bold = bold, anchor = if (alignCentre) "middle" else null,
            )
        }
    }

    /**
     * One positioned line of text, escaped. An empty line draws no element
     * at all rather than an empty `<text>`.
     */
    private fun text(
        out: StringBuilder,
        x: Int,
        y: Int,
        words: String,
        size: Int,
        colour: String,
        bold: Boolean = false,
        anchor: String? = null,
    ) {
        // Skipping empty strings also drops the blank lines that `wrap` keeps for empty source
        // lines, while they still take up a line slot.
        if (words.isEmpty()) return
        out.append("""<text x="$x" y="$y" font-size="$size"""")
            .append(paint("fill", colour))
        // Bold is written as weight 600, not the keyword.
        if (bold) out.append(""" font-weight="600"""")
        if (anchor != null) out.append(""" text-anchor="$anchor"""")
        out.append(">").append(WireframeHtml.escape(words)).append("</text>")
    }

    /** Greedy word wrap at [size], at most [lines] long. */
    private fun wrap(words: String, w: Int, size: Int, lines: Int): List<String> {
        // Characters per line come from the estimated glyph width, at least 1. For w=100 at size
        // 14, 100 / 7.84 = 12.75 gives 12.
        val fits = maxOf(1, (w / (size * CHAR_WIDTH)).toInt())
        val wrapped = ArrayList<String>()
        // Each source line wraps on its own, so explicit newlines always break, and an empty
        // source line adds an empty entry.
        words.lines().forEach { source ->
            var line = ""
            source.split(' ').filter { it.isNotEmpty() }.forEach { raw ->
                var word = raw
                // Any pending line is flushed first, then the word is cut into full-width pieces;
                // the remainder, at most `fits` long, joins the flow. With fits=5, "abcdefghij"
                // emits "abcde" and continues with "fghij".
                while (word.length > fits) { // a word too long for a line cuts in place
                    if (line.isNotEmpty()) {
                        wrapped += line
                        line = ""
                    }
                    wrapped += word.take(fits)
                    word = word.drop(fits)
                }
                line =
                    when {
                        line.isEmpty() -> word
                        line.length + 1 + word.length <= fits -> "$line $word"
                        else -> {
                            wrapped += line
                            word
                        }
                    }
            }
            wrapped += line
        }
        // Requires `lines` of at least 1, which every caller ensures. Overflowing lines are
        // dropped, and the last kept line is marked with an ellipsis and refitted to the width.
        if (wrapped.size <= lines) return wrapped
        val cut = wrapped.take(lines).toMutableList()
        cut[lines - 1] = fitted(cut[lines - 1] + ELLIPSIS, w, size)
        return cut
    }

    private fun fitted(line: String, w: Int, size: Int): String {
        val fits = maxOf(1, (w / (size * CHAR_WIDTH)).toInt())
        // The result never exceeds `fits` characters. With fits=12, "Hello there world" becomes
        // "Hello there" plus the ellipsis.
        return if (line.length <= fits) line else line.take(maxOf(0, fits - 1)).trimEnd() + ELLIPSIS
    }

    /** 13/10 of a font size, rounded up, at least 1. */
    private fun lineHeight(size: Int): Int = maxOf(1, (size * 13 + 9) / 10)

    /**
     * Turns CRLF into LF, drops every other control character (a lone CR included) except newline
     * and tab, then turns tabs into spaces so `wrap` splits on them.
     */
    private fun clean(text: String): String =
        text.replace("\r\n", "\n").filter { it == '\n' || it == '\t' || it >= ' ' }.replace('\t', ' ')

    private companion object {
        // Margin added around the elements' combined extent on all four sides.
        const val PAD = 24
        const val FONT = "Segoe UI, Roboto, Helvetica, Arial, sans-serif"
        const val PAPER = "#e7e7ea"
        const val WHITE = "#ffffff"
        const val INK = "#3f3f46"
        const val MUTED = "#8a8a93"
        const val SHADE = "#ececef"
        const val FILLED = "#52525b"
        const val NOTE = "#f4f4f5"

        /** Average character width as a fraction of the font size. */
        const val CHAR_WIDTH = 0.56
        const val ELLIPSIS = "\u2026"
    }
}
