package io.telrarel.orknux.server.diagram

import java.net.URI
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import tools.jackson.databind.ObjectMapper

/**
 * Turns a [DiagramDrawing] into an SVG document. Paths come from [DiagramRoute].
 */
class DiagramSvg {

    /** The viewbox `[x, y, width, height]` enclosing everything the drawing shows, with [PAD] of margin. */
    fun frame(drawing: DiagramDrawing): List<Int> {
        val shown = drawing.visible()
        val byId = shown.nodes.associateBy { it.id }
        // Walk the routes as well as the boxes, so a line that swings wide of both endpoints is still
        // framed inside the image instead of cropped by it.
        val travelled = shown.edges.flatMap { edge ->
            val from = byId[edge.from] ?: return@flatMap emptyList<DoubleArray>()
            val to = byId[edge.to] ?: return@flatMap emptyList<DoubleArray>()
            val points = DiagramRoute.of(edge, from, to).trace
            // Each point becomes a zero-size box [x, y, x, y], so it folds into the same min and
            // max as the node extents.
            points.map { (x, y) -> doubleArrayOf(x, y, x, y) }
        }
        val bounds = shown.nodes.map { DiagramOutline.extent(it) } + travelled
        // With nothing shown, the frame falls back to 0..200 by 0..100, padded to [-24, -24, 248,
        // 148].
        val left = (bounds.minOfOrNull { floor(it[0]).toInt() } ?: 0) - PAD
        val top = (bounds.minOfOrNull { floor(it[1]).toInt() } ?: 0) - PAD
        val right = (bounds.maxOfOrNull { ceil(it[2]).toInt() } ?: 200) + PAD
        val bottom = (bounds.maxOfOrNull { ceil(it[3]).toInt() } ?: 100) + PAD
        // The width and height are kept at least 1, so the viewBox is never empty or negative.
        return listOf(left, top, max(1, right - left), max(1, bottom - top))
    }

    /**
     * Renders [drawing] to an SVG document. The frame comes from [frame]; [read] supplies what a `code`
     * card's source or a `jira` card's issue JSON reads, and [pictures] the data of an `image` card, so a
     * card can be drawn with the thing it is pointing at rather than with just the words about it. Both
     * default to nothing.
     */
    fun drawing(
        drawing: DiagramDrawing,
        read: (DiagramShape) -> String? = { null },
        pictures: (DiagramShape) -> String? = { null },
    ): String {
        val shown = drawing.visible()
        val nodes = shown.nodes
        // `shown` is passed in, not `drawing`. frame calls visible() again, and the result here
        // relies on that being harmless on an already visible drawing.
        val (left, top, width, height) = frame(shown)
        val byId = nodes.associateBy { it.id }

        val out = StringBuilder()
        out.append(
            "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" " +
                "width=\"$width\" height=\"$height\" viewBox=\"$left $top $width $height\" " +
                "font-family=\"$FONT\">",
        )
        out.append("<defs><marker id=\"dg-head\" viewBox=\"0 0 10 10\" refX=\"9\" refY=\"5\" markerUnits=\"userSpaceOnUse\" markerWidth=\"12\" ")
        out.append("markerHeight=\"12\" orient=\"auto\"><path d=\"M 0 0 L 10 5 L 0 10 z\" fill=\"#3f3f46\"/></marker>")
        out.append("<marker id=\"dg-tail\" viewBox=\"0 0 10 10\" refX=\"1\" refY=\"5\" markerUnits=\"userSpaceOnUse\" markerWidth=\"12\" ")
        out.append("markerHeight=\"12\" orient=\"auto\"><path d=\"M 10 0 L 0 5 L 10 10 z\" fill=\"#3f3f46\"/></marker>")
        // Line-end markers for every style but none and the plain arrow, one for each end.
        for (style in DiagramEndStyle.entries.filter { it != DiagramEndStyle.NONE && it != DiagramEndStyle.ARROW }) {
            marker(out, style, atEnd = true)
            marker(out, style, atEnd = false)
        }
        // A line run in its own colour needs its arrowheads and line ends run in that colour too:
        // one set per colour, named for it.
        for (hue in shown.edges.mapNotNull { it.color }.distinct()) {
            // A marker id takes the colour without its first character. For example, "#ff0000"
            // becomes "dg-head-ff0000", which matches the name markerOf builds.
            val tag = hue.drop(1)
            out.append("<marker id=\"dg-head-$tag\" viewBox=\"0 0 10 10\" refX=\"9\" refY=\"5\" markerUnits=\"userSpaceOnUse\" markerWidth=\"12\" ")
            out.append("markerHeight=\"12\" orient=\"auto\"><path d=\"M 0 0 L 10 5 L 0 10 z\" fill=\"$hue\"/></marker>")
            out.append("<marker id=\"dg-tail-$tag\" viewBox=\"0 0 10 10\" refX=\"1\" refY=\"5\" markerUnits=\"userSpaceOnUse\" markerWidth=\"12\" ")
            out.append("markerHeight=\"12\" orient=\"auto\"><path d=\"M 10 0 L 0 5 L 10 10 z\" fill=\"$hue\"/></marker>")
            for (style in DiagramEndStyle.entries.filter { it != DiagramEndStyle.NONE && it != DiagramEndStyle.ARROW }) {
                marker(out, style, atEnd = true, colour = hue)
                marker(out, style, atEnd = false, colour = hue)
            }
        }
        out.append("</defs>")
        out.append("<rect x=\"$left\" y=\"$top\" width=\"$width\" height=\"$height\" fill=\"$PAPER\"/>")

        // Groups sit underneath, so a boundary never falls over the processes it holds.
        for (group in nodes.filter { it.kind === DiagramNodeKind.GROUP }) {
            node(out, group)
        }
        // Each line is measured against the ones already laid down, so where it crosses one it jumps
        // the one underneath.
        val laid = mutableListOf<List<Pair<Double, Double>>>()
        for (link in shown.edges) {
            val from = byId[link.from] ?: continue
            val to = byId[link.to] ?: continue
            val route = DiagramRoute.of(link, from, to)
            edge(out, link, from, to, route, laid)
            // A route is added only after its own line is drawn, so a line never jumps itself. A
            // route with no points is never recorded, so later lines pass over it without jumping.
            route.points?.let { laid.add(it) }
        }
        for (shape in nodes.filter { it.kind !== DiagramNodeKind.GROUP }) {
            node(out, shape, pictures, read)
        }

        out.append("</svg>")
        return out.toString()
    }

    /**
     * True when [node]'s label does not fit the card it sits in, so it is drawn cut off with an ellipsis.
     * It is measured with the same insets and metrics the label is drawn with.
     */
    fun cut(node: DiagramShape): Boolean {
        val label = clean(node.label).trim()
        if (label.isEmpty()) return false
        val shape = DiagramOutline.of(node.kind, node.w, node.h)
        val first = label.lineSequence().first()
        if (node.kind === DiagramNodeKind.GROUP) {
            // These insets and default sizes must stay the same as the ones upright and outline
            // draw with. Otherwise this check and the drawn label disagree.
            return fitted(first, node.w - 20, sizeOf(node, default = 13)) != first
        }
        if (shape?.icon == true) {
            // An icon's caption runs under it, a little wider than the card.
            return fitted(first, node.w + 40, sizeOf(node)) != first
        }
        // A class is built to hold its name, so its shape can never cut it.
        if (node.kind === DiagramNodeKind.CLASS) return false
        if (node.kind === DiagramNodeKind.IMAGE) return fitted(first, node.w, sizeOf(node)) != first
        val region =
            if (shape != null) {
                Pair(((shape.inside.right - shape.inside.left) * node.w / 100).toInt(), ((shape.inside.bottom - shape.inside.top) * node.h / 100).toInt())
            } else {
                val indent = if (node.kind !== DiagramNodeKind.DIAMOND && node.kind !== DiagramNodeKind.ELLIPSE) 8 else node.w / 5
                Pair(node.w - indent * 2, node.h - 8)
            }
        val size = sizeOf(node)
        // The width of a character is estimated as 0.56 of the font size. At size 14, a 100-wide
        // region holds (100 / 7.84) = 12 characters per line.
        val perLine = (region.first / (size * 0.56)).toInt().coerceAtLeast(1)
        // A word longer than a line would be split mid-word by wrap, so it counts as cut even when
        // the line count fits.
        if (Regex("\\s+").split(label).any { it.length > perLine }) return true
        return wrap(label, region.first, size, Int.MAX_VALUE).size > (region.second / lineOf(node)).coerceAtLeast(1)
    }

    /** True when a line label [label] does not fit the pill drawn under its line. */
    fun cut(label: String): Boolean {
        val first = clean(label).lineSequence().firstOrNull().orEmpty()
        // A label on a line shows only its first line, so any newline means something is hidden.
        return label.contains('\n') || fitted(first, EDGE_LABEL_WIDTH, 12) != first
    }

    private fun node(out: StringBuilder, shape: DiagramShape, pictures: (DiagramShape) -> String? = { null }, read: (DiagramShape) -> String? = { null }) {
        // A rotated card is drawn upright in its own rectangle, then turned about its centre.
        val turn = shape.rotation
        if (turn != null) {
            // The rotation pivot is the card's centre. For a card at (10, 20) that is 100 by 40,
            // the pivot is (60.0, 40.0).
            out.append("<g transform=\"rotate($turn ${fmt(shape.x + shape.w / 2.0)} ${fmt(shape.y + shape.h / 2.0)})\">")
            upright(out, shape, pictures, read)
            out.append("</g>")
        } else {
            upright(out, shape, pictures, read)
        }
    }

    private fun upright(out: StringBuilder, shape: DiagramShape, pictures: (DiagramShape) -> String?, read: (DiagramShape) -> String?) {
        val x = shape.x
        val y = shape.y
        val w = shape.w
        val h = shape.h
        // An image card draws the picture it carries, or a frame when there is none.
        if (shape.kind === DiagramNodeKind.IMAGE) {
            picture(out, shape, pictures(shape))
            return
        }
        // A code card draws the code it holds.
        if (shape.kind === DiagramNodeKind.CODE) {
            code(out, shape, read(shape))
            return
        }
        // A Jira card draws the resolved issue: its key, status and summary.
        if (shape.kind === DiagramNodeKind.JIRA) {
            jira(out, shape, read(shape))
            return
        }
        val fill = shape.color ?: when (shape.kind) {
            DiagramNodeKind.NOTE -> "#fef9c3"
            DiagramNodeKind.GROUP -> "#eef2f7"
            else -> "#ffffff"
        }
        // Light words on a dark fill.
        val ink = if (dark(fill)) "#ffffff" else INK
        val form = DiagramOutline.of(shape.kind, shape.w, shape.h)
        if (form != null) {
            outline(out, shape, form, fill, ink)
            return
        }
        when (shape.kind) {
            DiagramNodeKind.ELLIPSE ->
                out.append(
                    "<ellipse cx=\"${x + w / 2.0}\" cy=\"${y + h / 2.0}\" rx=\"${w / 2.0}\" " +
                        "ry=\"${h / 2.0}\" fill=\"$fill\" ${outlined(shape)}/>",
                )

            DiagramNodeKind.DIAMOND ->
                out.append(
                    "<polygon points=\"${x + w / 2.0},$y ${x + w},${y + h / 2.0} ${x + w / 2.0},${y + h} " +
                        "$x,${y + h / 2.0}\" fill=\"$fill\" ${outlined(shape)}/>",
                )

            // The corners are capped at 24 and at half the height. For h = 30, the radius is 15,
            // so a short card becomes a full pill.
            DiagramNodeKind.ROUNDED -> rect(out, x, y, w, h, fill, radius = minOf(h / 2, 24), dashed = false, stroke = outlined(shape))
            DiagramNodeKind.NOTE -> rect(out, x, y, w, h, fill, radius = 2, dashed = true, stroke = outlined(shape))
            DiagramNodeKind.GROUP -> {
                rect(out, x, y, w, h, fill, radius = 8, dashed = true, stroke = outlined(shape))
                val size = sizeOf(shape, default = 13)
                val title = fitted(clean(shape.label).lineSequence().firstOrNull().orEmpty(), w - 20, size)
                if (shape.align != null || shape.valign != null) {
                    setWords(out, listOf(title), x + 10, x + w - 10, y + 5, y + h - 5, shape.align ?: DiagramTextAlign.LEFT, shape.valign ?: DiagramTextValign.TOP, "#71717a", size, lineOf(shape), bold = true)
                } else {
                    text(out, x + 10, y + 5 + size, title, size, "#71717a", bold = true)
                }
                return
            }

            DiagramNodeKind.BOX -> rect(out, x, y, w, h, fill, radius = 4, dashed = false, stroke = outlined(shape))
            // Free text gets a background only when it is given a colour.
            DiagramNodeKind.TEXT -> {
                if (shape.color != null) rect(out, x, y, w, h, fill, radius = 2, dashed = false, stroke = "stroke=\"none\"")
                val freeWords = wrap(clean(shape.label), w - 8, sizeOf(shape), ((h - 4) / lineOf(shape)).coerceAtLeast(1))
                val weblink = shape.link?.isNotBlank() == true
                val pang = shape.align ?: DiagramTextAlign.LEFT
                // Linked text reads in the link colour.
                val freeInk = if (weblink) LINK_INK else if (shape.color != null) ink else "#3f3f46"
                setWords(
                    out,
                    freeWords,
                    x + 4,
                    x + w - 4,
                    y + 2,
                    y + h - 2,
                    pang,
                    shape.valign ?: DiagramTextValign.MIDDLE,
                    freeInk,
                    sizeOf(shape),
                    lineOf(shape),
                    bold = false,
                    label = shape.label,
                    each = { words, at, baseline ->
                        // Linked words are underlined, just under the words and no further.
                        if (weblink && words.isNotBlank()) {
                            // The underline length uses the same 0.56 width estimate as wrapping
                            // does, so it matches the words only approximately.
                            val reach = (words.length * sizeOf(shape) * 0.56).toInt()
                            val run =
                                when (pang) {
                                    DiagramTextAlign.LEFT -> at
                                    DiagramTextAlign.CENTER -> at - reach / 2
                                    DiagramTextAlign.RIGHT -> at - reach
                                }
                            out.append("<line x1=\"$run\" y1=\"${baseline + 3}\" x2=\"${run + reach}\" y2=\"${baseline + 3}\" stroke=\"$LINK_INK\" stroke-width=\"1\"/>")
                        }
                    },
                )
                return
            }

            DiagramNodeKind.LINK -> {
                rect(out, x, y, w, h, fill, radius = 8, dashed = false, stroke = outlined(shape))
                // The name bears the arrow that makes a card a link; a single colour styled on it
                // replaces the link blue.
                val name = fitted("↗ " + clean(shape.label).lineSequence().firstOrNull().orEmpty(), w - 20, sizeOf(shape))
                // The styles are indexed by character and filtered against the clean label at the
                // same index. This relies on stylesOf and clean producing equal lengths.
                val colours = stylesOf(shape.label)?.filterIndexed { i, _ -> !clean(shape.label)[i].isWhitespace() }?.map { it.color }?.distinct()
                val blue = colours?.singleOrNull() ?: LINK_INK
                // Centred on the card's height.
                text(out, x + 12, y + h / 2 + sizeOf(shape) * 7 / 20, name, sizeOf(shape), blue, bold = true)
                return
            }

            else -> Unit
        }

        // Diamonds and ellipses narrow toward their edges, so their words are indented; a fitted one by
        // the room its size was found in.
        val label = clean(shape.label)
        val scooped = shape.kind === DiagramNodeKind.DIAMOND || shape.kind === DiagramNodeKind.ELLIPSE
        val indent =
            if (scooped && shape.textFit == true) {
                ((w - fitted(shape).second) / 2).coerceAtLeast(8)
            } else if (scooped) {
                w / 5
            } else {
                8
            }
        val lines = wrap(label, w - indent * 2, sizeOf(shape), ((h - 8) / lineOf(shape)).coerceAtLeast(1))
        setWords(
            out,
            lines,
            x + indent,
            x + w - indent,
            y + 4,
            y + h - 4,
            shape.align ?: DiagramTextAlign.CENTER,
            shape.valign ?: DiagramTextValign.MIDDLE,
            ink,
            sizeOf(shape),
            lineOf(shape),
            bold = false,
            label = shape.label,
        )
    }

    /**
     * Draws [lines] into the corner a [DiagramTextAlign]/[DiagramTextValign] names, calling [each] with
     * every line, its x and its baseline.
     *
     * [label] is the original styled text the lines were wrapped from: wrapping never reorders a
     * character, so each line is a subsequence of it, and walking it alongside a cursor recovers exactly
     * which characters carried a mark. Without it the lines draw plain.
     */
    private fun setWords(out: StringBuilder, lines: List<String>, left: Int, right: Int, top: Int, bottom: Int, across: DiagramTextAlign, down: DiagramTextValign, ink: String, size: Int = SIZE, line: Int = LINE, bold: Boolean = false, label: String? = null, each: (String, Int, Int) -> Unit = { _, _, _ -> }) {
        // A label carrying a mark is read back character by character against the spans it was sent
        // with — the plain text here is exactly those characters, so the two walk together.
        val spans = label?.let { stylesOf(it) }
        val plain = if (spans != null && label != null) clean(label) else ""
        var cursor = 0
        val (px, anchor) =
            when (across) {
                DiagramTextAlign.LEFT -> Pair(left, null)
                DiagramTextAlign.CENTER -> Pair((left + right) / 2, "middle")
                DiagramTextAlign.RIGHT -> Pair(right, "end")
            }
        var y =
            when (down) {
                DiagramTextValign.TOP -> top + line / 2
                // Centring puts the middle line at the midpoint. For 3 lines, a pitch of 18 and a
                // top/bottom of 0/100, the first line sits at 50 - 18 = 32.
                DiagramTextValign.MIDDLE -> (top + bottom) / 2 - (lines.size - 1) * line / 2
                DiagramTextValign.BOTTOM -> bottom - line / 2 - (lines.size - 1) * line
            }
        // The descent beneath it, so the words sit on their line rather than its top edge.
        y += size * 7 / 20
        for (words in lines) {
            if (spans == null) {
                text(out, px, y, words, size, ink, bold, anchor)
            } else {
                // Advance to this line's first character rather than assuming the line sits where the
                // plain text does: whitespace the wrapper dropped would otherwise shift the spans.
                val marked = words.map { ch ->
                    while (cursor < plain.length && plain[cursor] != ch && plain[cursor].isWhitespace()) cursor++
                    if (cursor < plain.length && plain[cursor] == ch) Pair(spans[cursor++], ch) else Pair(DiagramStyledText.PLAIN, ch)
                }
                styledText(out, px, y, marked, size, ink, bold, anchor)
            }
            each(words, px, y)
            y += line
        }
    }

    /** A line from one node to the next, its label held on a pill of page colour. */
    private fun edge(out: StringBuilder, link: DiagramLink, from: DiagramShape, to: DiagramShape, route: DiagramRoute.Route, under: List<List<Pair<Double, Double>>>) {
        // A routed line that crosses one drawn before it is drawn with arcs jumping the crossings.
        val hops = route.points?.let { DiagramRoute.jumped(it, under) }?.takeIf { " A " in it }
        if (hops != null) {
            out.append("<path d=\"$hops\" fill=\"none\" ${stroked(link)} stroke-linejoin=\"round\"")
        } else if (link.routing === DiagramRouting.STRAIGHT) {
            // A straight line runs between its route's ends, or between the two borders when it has none.
            val (x1, y1) = route.points?.firstOrNull() ?: border(from, to.x + to.w / 2.0, to.y + to.h / 2.0)
            val (x2, y2) = route.points?.lastOrNull() ?: border(to, from.x + from.w / 2.0, from.y + from.h / 2.0)
            out.append("<line x1=\"${fmt(x1)}\" y1=\"${fmt(y1)}\" x2=\"${fmt(x2)}\" y2=\"${fmt(y2)}\" ${stroked(link)}")
        } else {
            out.append("<path d=\"${route.d}\" fill=\"none\" ${stroked(link)} stroke-linejoin=\"round\"")
        }
        when (link.line) {
            DiagramLineStyle.SOLID -> Unit
            DiagramLineStyle.DASHED -> out.append(" stroke-dasharray=\"6 4\"")
            DiagramLineStyle.DOTTED -> out.append(" stroke-dasharray=\"1.5 3.5\" stroke-linecap=\"round\"")
        }
        markerOf(link.end, atEnd = true, color = link.color)?.let { out.append(" marker-end=\"url(#$it)\"") }
        markerOf(link.start, atEnd = false, color = link.color)?.let { out.append(" marker-start=\"url(#$it)\"") }
        out.append("/>")

        val rawLabel = link.label
        if (rawLabel != null) {
            val floaterFirst = clean(rawLabel).lineSequence().firstOrNull()
            if (floaterFirst != null && floaterFirst.isNotBlank()) {
                val caption = fitted(floaterFirst, EDGE_LABEL_WIDTH, 12)
                val labelX = route.labelX
                val labelY = route.labelY
                val pill = caption.length * 12 * 0.56 / 2 + 4
                // The pill takes the colour the ground is, so the wire gives way to the words on it.
                out.append("<rect x=\"${fmt(labelX - pill)}\" y=\"${fmt(labelY - 9)}\" width=\"${fmt(pill * 2)}\" height=\"16\" rx=\"3\" fill=\"$PAPER\"/>")
                // Line spans index the original styled text, so the caption is matched back to it by
                // position for the styled path only.
                val marks = stylesOf(rawLabel)
                if (marks == null) {
                    text(out, labelX.toInt(), (labelY + 4).toInt(), caption, 12, MUTED, bold = false, anchor = "middle")
                } else {
                    val plain = clean(rawLabel)
                    // The caption is matched by index, not by walking a cursor as setWords does,
                    // because it is the first line of the label, cut short. When the caption ends
                    // in an added ellipsis, that character finds no match and draws plain.
                    val caught = caption.mapIndexed { i, ch -> Pair(if (i < plain.length && plain[i] == ch) marks[i] else DiagramStyledText.PLAIN, ch) }
                    styledText(out, labelX.toInt(), (labelY + 4).toInt(), caught, 12, MUTED, bold = false, anchor = "middle")
                }
            }
        }
    }

    private fun markerOf(style: DiagramEndStyle, atEnd: Boolean, color: String? = null): String? {
        val base = when (style) {
            DiagramEndStyle.NONE -> null
            DiagramEndStyle.ARROW -> if (atEnd) "dg-head" else "dg-tail"
            else -> "dg-${if (atEnd) "end" else "start"}-${style.key}"
        }
        // A line run in its own colour reaches for a marker run in that colour.
        return base?.let { if (color != null) "$it-${color.drop(1)}" else it }
    }

    /** One line-end marker of [style], drawn in [colour]; the start one is the end one mirrored. */
    private fun marker(out: StringBuilder, style: DiagramEndStyle, atEnd: Boolean, colour: String? = null) {
        val ink = colour ?: INK
        // Start markers are mirrored about the 12-unit box, so x becomes 12 - x, and refX of 12
        // becomes 0 at the start.
        val x = { at: Double -> fmt(if (atEnd) at else 12.0 - at) }
        out.append("<marker id=\"${markerOf(style, atEnd, colour)}\" viewBox=\"0 0 12.0 12.0\" refX=\"${x(12.0)}\" refY=\"${fmt(6.0)}\" ")
        out.append("markerUnits=\"userSpaceOnUse\" markerWidth=\"15\" markerHeight=\"15\" orient=\"auto\">")
        val stroke = "stroke=\"$ink\" stroke-width=\"1.2\" stroke-linejoin=\"round\""
        when (style) {
            DiagramEndStyle.OPEN -> out.append("<path d=\"M ${x(1.0)} 1 L ${x(12.0)} 6 L ${x(1.0)} 11\" fill=\"none\" $stroke/>")
            DiagramEndStyle.TRIANGLE -> out.append("<path d=\"M ${x(1.0)} 1 L ${x(12.0)} 6 L ${x(1.0)} 11 z\" fill=\"$PAPER\" $stroke/>")
            DiagramEndStyle.DIAMOND, DiagramEndStyle.FILLED_DIAMOND -> {
                val sheet = if (style === DiagramEndStyle.DIAMOND) PAPER else ink
                out.append("<path d=\"M ${x(0.5)} 6 L ${x(6.0)} 1.5 L ${x(12.0)} 6 L ${x(6.0)} 10.5 z\" fill=\"$sheet\" $stroke/>")
            }
            DiagramEndStyle.CIRCLE -> out.append("<circle cx=\"${x(7.0)}\" cy=\"6\" r=\"4.5\" fill=\"$PAPER\" $stroke/>")
            else -> Unit
        }
        out.append("</marker>")
    }

    /** The point on [node]'s outline along the line from its centre to ([tx],[ty]) — where a line may meet it. */
    private fun border(node: DiagramShape, tx: Double, ty: Double): Pair<Double, Double> = DiagramOutline.border(node, tx, ty)

    /** Draws a kind with a predefined outline, and its words inside it. */
    private fun outline(out: StringBuilder, shape: DiagramShape, outline: DiagramOutline.Outline, fill: String, ink: String) {
        val frame = DiagramOutline.frame(shape, outline)
        val (x, y, w, h) = frame.toList()
        for (piece in outline.pieces) {
            // Only the filled pieces take the fill.
            val paint = if (piece.filled) fill else "none"
            when (piece) {
                is DiagramOutline.Oval ->
                    out.append(
                        "<ellipse cx=\"${fmt(x + piece.cx * w / 100.0)}\" cy=\"${fmt(y + piece.cy * h / 100.0)}\" " +
                            "rx=\"${fmt(piece.rx * w / 100.0)}\" ry=\"${fmt(piece.ry * h / 100.0)}\" " +
                            "fill=\"$paint\" ${outlined(shape)}/>",
                    )
                is DiagramOutline.Path ->
                    out.append(
                        "<path d=\"${DiagramOutline.scaled(piece.d, frame)}\" " +
                            "fill=\"$paint\" ${outlined(shape)} stroke-linejoin=\"round\"/>",
                    )
            }
        }

        val label = clean(shape.label)
        // An icon carries no words inside it: one line sits beneath it.
        if (outline.icon) {
            val said = fitted(label.lineSequence().firstOrNull().orEmpty(), shape.w + 40, sizeOf(shape))
            text(out, shape.x + shape.w / 2, shape.y + shape.h - 6, said, sizeOf(shape), "#3f3f46", bold = false, anchor = "middle")
            return
        }
        // A class reads its parts in order, its name set bold in the first.
        if (shape.kind === DiagramNodeKind.CLASS) {
            compartments(out, shape, DiagramOutline.compartments(label), ink)
            return
        }
        val region = outline.inside
        val left = shape.x + (region.left * shape.w / 100).toInt()
        val right = shape.x + (region.right * shape.w / 100).toInt()
        val topY = shape.y + (region.top * shape.h / 100).toInt()
        val bottomY = shape.y + (region.bottom * shape.h / 100).toInt()
        val wrapped = wrap(label, right - left, sizeOf(shape), ((bottomY - topY) / lineOf(shape)).coerceAtLeast(1))
        setWords(out, wrapped, left, right, topY, bottomY, shape.align ?: DiagramTextAlign.CENTER, shape.valign ?: DiagramTextValign.MIDDLE, ink, sizeOf(shape), lineOf(shape), bold = false, label = shape.label)
    }

    /** The ruled compartments of a class: each part's words set under the last, the first bolder. */
    private fun compartments(out: StringBuilder, shape: DiagramShape, parts: List<List<String>>, ink: String) {
        var y = shape.y + 4
        val limit = shape.y + shape.h - 4
        for ((index, part) in parts.withIndex()) {
            if (index > 0) {
                // A rule between compartments, in the card's own border.
                out.append("<line x1=\"${shape.x}\" y1=\"$y\" x2=\"${shape.x + shape.w}\" y2=\"$y\" ${outlined(shape)}/>")
                y += 2
            }
            for (line in part) {
                // Compartment lines stop as soon as the next one would pass the bottom inset.
                // Later parts are dropped silently, not ellipsised.
                if (y + lineOf(shape) > limit) return
                val drawn = fitted(line, shape.w - 16, sizeOf(shape))
                if (index == 0) {
                    text(out, shape.x + shape.w / 2, y + sizeOf(shape), drawn, sizeOf(shape), ink, bold = true, anchor = "middle")
                } else {
                    text(out, shape.x + 8, y + sizeOf(shape), drawn, sizeOf(shape), ink, bold = false, anchor = null)
                }
                y += lineOf(shape)
            }
            y += 4
        }
    }

    /**
     * The picture a card carries, drawn into the area above its caption. Without [data] the card holds
     * its place with a dashed frame and the image's host.
     */
    private fun picture(out: StringBuilder, shape: DiagramShape, data: String?) {
        val floor = clean(shape.label).lineSequence().firstOrNull()?.takeIf { it.isNotBlank() }
        // The caption takes its band only to carry words.
        val band = if (floor != null) lineOf(shape) + 4 else 0
        val room = shape.h - band
        if (data != null) {
            // "meet" fits the whole of it; where the box is a different shape from the image, the band
            // fills out around it rather than the image distorting.
            out.append("<image x=\"${shape.x}\" y=\"${shape.y}\" width=\"${shape.w}\" height=\"${room.coerceAtLeast(1)}\" ")
            out.append("preserveAspectRatio=\"xMidYMid meet\" xlink:href=\"").append(escape(data)).append("\"/>")
        } else {
            rect(out, shape.x, shape.y, shape.w, room.coerceAtLeast(1), "#ffffff", radius = 4, dashed = true)
            // The host is the clue worth drawing once the bytes are gone.
            val said = (shape.image?.takeIf { !it.all { ch -> ch.isDigit() } }?.let { runCatching { URI(it).host }.getOrNull() }) ?: "picture"
            text(out, shape.x + shape.w / 2, shape.y + room / 2 + 4, fitted(said, shape.w - 16, 12), 12, MUTED, bold = false, anchor = "middle")
        }
        if (shape.border != null || shape.borderWidth != null) {
            rect(out, shape.x, shape.y, shape.w, room.coerceAtLeast(1), "none", radius = 4, dashed = false, stroke = outlined(shape))
        }
        if (floor != null) {
            text(out, shape.x + shape.w / 2, shape.y + shape.h - 6, fitted(floor, shape.w, sizeOf(shape)), sizeOf(shape), "#3f3f46", bold = false, anchor = "middle")
        }
    }

    /**
     * A code card, drawn as code under a caption: [stored] is the code it holds, numbered from the line
     * its source starts at. Without it the card shows the source reference instead.
     */
    private fun code(out: StringBuilder, shape: DiagramShape, stored: String?) {
        val source = shape.source?.let { ref -> DiagramCodeSource.of(ref) }
        // A dark card, with its own border when one is given.
        rect(out, shape.x, shape.y, shape.w, shape.h, "#18181b", radius = 6, dashed = false, stroke = if (shape.border != null || shape.borderWidth != null) outlined(shape) else "stroke=\"#3f3f46\" stroke-width=\"1\"")

        val floor = clean(shape.label).lineSequence().firstOrNull()
        val heading = when {
            floor != null && floor.isNotBlank() -> floor
            // The heading is the file name with its line range. For example, "src/a/Foo.kt" with
            // lines 10 to 20 becomes "Foo.kt:10–20", and a range of a single line shows just
            // ":10".
            source != null -> source.path.substringAfterLast('/') + source.fromLine?.let { ":$it" + (source.toLine?.takeIf { last -> last != it }?.let { last -> "–$last" }.orEmpty()) }.orEmpty()
            else -> "code"
        }
        text(out, shape.x + 10, shape.y + 17, fitted(heading, shape.w - 20, 12), 12, "#a1a1aa", bold = true)
        out.append("<line x1=\"${shape.x}\" y1=\"${shape.y + 26}\" x2=\"${shape.x + shape.w}\" y2=\"${shape.y + 26}\" stroke=\"#3f3f46\" stroke-width=\"1\"/>")

        val grew = shape.textSize
        val size = if (grew != null) grew else 12
        val stepping = size + 5
        if (stored == null) {
            // Without the code, show what it pointed at.
            text(out, shape.x + 10, shape.y + 26 + stepping + 4, fitted(shape.source ?: "", shape.w - 20, size), size, "#a1a1aa", bold = false)
            return
        }
        val firstNumber = source?.fromLine ?: 1
        // The rows fit below the 26-unit header rule and an 8-unit bottom margin. A card too short
        // for one row shows no code.
        val rows = ((shape.h - 26 - 8) / stepping).coerceAtLeast(0)
        val read = stored.split('\n').take(rows)
        // The gutter grows to the longest number drawn, so a code's own large numbers never run into it.
        val gutter = (((firstNumber + read.size - 1).toString().length + 1) * size * 0.6)
        // Lines too long for the card are cut with an ellipsis.
        val room = ((shape.w - 20 - gutter) / (size * 0.6)).toInt().coerceAtLeast(1)
        read.forEachIndexed { index, row ->
            val y = shape.y + 26 + 4 + stepping * (index + 1) - 4
            out.append("<text x=\"${shape.x + 10}\" y=\"$y\" font-size=\"$size\" font-family=\"$MONO\" fill=\"${CODE_MUTED}\">${firstNumber + index}</text>")
            val margin = row.replace("\t", "    ")
            val visible = if (margin.length > room) margin.take((room - 1).coerceAtLeast(0)) + "…" else margin
            if (visible.isNotBlank()) {
                out.append("<text x=\"${fmt(shape.x + 10 + gutter)}\" y=\"$y\" font-size=\"$size\" font-family=\"$MONO\" fill=\"$CODE_INK\" xml:space=\"preserve\">")
                out.append(escape(visible)).append("</text>")
            }
        }
    }

    /** A Jira card, drawn from the issue JSON in [stored]: key, status, summary, type and assignee. */
    private fun jira(out: StringBuilder, shape: DiagramShape, stored: String?) {
        // JSON that is unreadable, or that is not an object, draws the card from the source key
        // and label alone.
        val issue = stored?.let { runCatching { ObjectMapper().readTree(it) }.getOrNull() }?.takeIf { it.isObject }
        fun field(name: String): String? {
            val child = issue?.path(name) ?: return null
            // A field is a value or an object, and only its name is worth drawing.
            val value = if (child.isString) child.stringValue() else if (child.isObject) child.path("name").stringValue() else null
            return value?.takeIf { it.isNotBlank() }
        }
        val fill = shape.color ?: "#ffffff"
        val ink = if (dark(fill)) "#ffffff" else INK
        rect(out, shape.x, shape.y, shape.w, shape.h, fill, radius = 8, dashed = false, stroke = outlined(shape))

        val size = sizeOf(shape)
        val key = field("key") ?: shape.source?.let { ref -> DiagramJiraSource.of(ref)?.key } ?: "Jira"
        text(out, shape.x + 12, shape.y + 8 + size, fitted(key, shape.w - 24, size), size, "#2563eb", bold = true)
        // The status takes a badge to itself in the top right corner.
        field("status")?.let { state ->
            val label = fitted(state.uppercase(), shape.w / 2, 10)
            val marker = (label.length * 10 * 0.56 + 12).toInt()
            rect(out, shape.x + shape.w - 12 - marker, shape.y + 8, marker, 16, "#e4e4e7", radius = 3, dashed = false, stroke = "stroke=\"none\"")
            text(out, shape.x + shape.w - 12 - marker / 2, shape.y + 20, label, 10, "#3f3f46", bold = true, anchor = "middle")
        }

        val summary = field("summary") ?: clean(shape.label).takeIf { it.isNotBlank() } ?: ""
        // The summary rows leave room for the key line above it and a 22-unit footer below, with
        // at least one row.
        val rows = ((shape.h - 8 - size - 8 - 22) / lineOf(shape)).coerceAtLeast(1)
        wrap(summary, shape.w - 24, size, rows).forEachIndexed { index, line ->
            text(out, shape.x + 12, shape.y + 8 + size + 6 + lineOf(shape) * (index + 1), line, size, ink, bold = false)
        }
        // The footer names the issue type and who holds it.
        listOfNotNull(field("type"), field("assignee")).joinToString(" · ").takeIf { it.isNotEmpty() }
            ?.let { foot -> text(out, shape.x + 12, shape.y + shape.h - 10, fitted(foot, shape.w - 24, 11), 11, "#71717a", bold = false) }
    }

    private fun outlined(shape: DiagramShape): String {
        val stroke = shape.border ?: INK
        val width = shape.borderWidth?.toString() ?: "1.5"
        return "stroke=\"$stroke\" stroke-width=\"$width\""
    }

    private fun stroked(link: DiagramLink): String {
        val stroke = link.color ?: INK
        val width = link.width?.toString() ?: "1.5"
        return "stroke=\"$stroke\" stroke-width=\"$width\""
    }

    private fun rect(out: StringBuilder, x: Int, y: Int, w: Int, h: Int, fill: String, radius: Int, dashed: Boolean, stroke: String = "stroke=\"#3f3f46\" stroke-width=\"1.5\"") {
        out.append("<rect x=\"$x\" y=\"$y\" width=\"$w\" height=\"$h\" rx=\"$radius\" fill=\"$fill\" $stroke")
        if (dashed) out.append(" stroke-dasharray=\"5 4\"")
        out.append("/>")
    }

    private fun styledText(out: StringBuilder, x: Int, y: Int, marks: List<Pair<DiagramStyledText.Style, Char>>, size: Int, color: String, bold: Boolean, anchor: String?) {
        if (marks.isEmpty()) return
        out.append("<text x=\"$x\" y=\"$y\" font-size=\"$size\" fill=\"$color\" xml:space=\"preserve\"")
        if (bold) out.append(" font-weight=\"600\"")
        if (anchor != null) out.append(" text-anchor=\"$anchor\"")
        out.append(">")
        var i = 0
        while (i < marks.size) {
            val mark = marks[i].first
            val start = i
            // Runs of equal style are grouped into one tspan each, so a label costs one element
            // per style change, not one per character.
            while (i < marks.size && marks[i].first == mark) i++
            val piece = escape(marks.subList(start, i).joinToString("") { it.second.toString() })
            if (mark.plain) {
                out.append(piece)
                continue
            }
            out.append("<tspan")
            if (mark.bold) out.append(" font-weight=\"700\"")
            if (mark.italic) out.append(" font-style=\"italic\"")
            val decorations = listOfNotNull(if (mark.underline) "underline" else null, if (mark.strike) "line-through" else null)
            if (decorations.isNotEmpty()) out.append(" text-decoration=\"${decorations.joinToString(" ")}\"")
            mark.color?.let { out.append(" fill=\"$it\"") }
            out.append(">").append(piece).append("</tspan>")
        }
        out.append("</text>")
    }

    private fun text(out: StringBuilder, x: Int, y: Int, value: String, size: Int, color: String, bold: Boolean, anchor: String? = null) {
        if (value.isEmpty()) return
        out.append("<text x=\"$x\" y=\"$y\" font-size=\"$size\" fill=\"$color\"")
        if (bold) out.append(" font-weight=\"600\"")
        if (anchor != null) out.append(" text-anchor=\"$anchor\"")
        out.append(">").append(escape(value)).append("</text>")
    }

    /** What a node's text draws at: the size that fits when fitted, else its pinned size or [default]. */
    private fun sizeOf(shape: DiagramShape, default: Int = 14): Int = if (shape.textFit == true) fit(shape) else (shape.textSize ?: default)

    private fun lineOf(shape: DiagramShape): Int {
        // The line pitch grows with the text size; without one it is the usual step.
        val size = if (shape.textFit == true) fit(shape) else shape.textSize
        // The line pitch is about 18/14 of the size, rounded, and never less than the size plus 2.
        // At size 14 it is 18, and at size 6 it is 8.
        return size?.let { maxOf(it + 2, (it * 18 + 7) / 14) } ?: 18
    }

    /** The largest text whose greedy wrap inside this node fits the room it leaves. */
    private fun fit(shape: DiagramShape): Int = fitted(shape).first

    /** The size AND the width of the room it found for the words, so the words can be placed against that room. */
    private fun fitted(shape: DiagramShape): Pair<Int, Int> {
        val text = clean(shape.label).trim()
        // Rooms are measured against the shape: its inner region, or for a diamond and an ellipse a few
        // bands sampled across it, so the words are sized for where they go.
        val form = DiagramOutline.of(shape.kind, shape.w, shape.h)
        val rooms =
            if (form != null) {
                listOf(Pair(((form.inside.right - form.inside.left) * shape.w / 100).toInt(), ((form.inside.bottom - form.inside.top) * shape.h / 100).toInt()))
            } else if (shape.kind === DiagramNodeKind.DIAMOND) {
                // A diamond at a share s of its half-height is (1 - s) of its width wide. Each
                // sample trades width for height, and the best size among them wins.
                FIT_SHARES.map { share -> Pair((shape.w * (1 - share) * FIT_ROOM).toInt(), (shape.h * share * FIT_ROOM).toInt()) }
            } else if (shape.kind === DiagramNodeKind.ELLIPSE) {
                FIT_ANGLES.map { angle ->
                    Pair((shape.w * cos(angle) * FIT_ROOM).toInt(), (shape.h * sin(angle) * FIT_ROOM).toInt())
                }
            } else {
                listOf(Pair(shape.w - 16, shape.h - 8))
            }
        // Empty text keeps size 14 and the first room, so the indent for a fitted diamond or
        // ellipse stays defined.
        if (text.isEmpty()) return Pair(14, rooms.first().first)
        return rooms.map { (width, height) -> Pair(sizeIn(text, width, height), width) }.maxBy { it.first }
    }

    private fun sizeIn(text: String, width: Int, height: Int): Int {
        // The sizes are tried from 96 down to 6, and the first that fits wins. Text that fits at
        // no size is drawn at 6 anyway.
        for (size in FIT_MOST downTo FIT_LEAST) {
            val line = maxOf(size + 2, (size * 18 + 7) / 14)
            val perLine = (width / (size * 0.56)).toInt().coerceAtLeast(1)
            val fits = Regex("\\s+").split(text).all { it.length <= perLine } &&
                wrap(text, width, size, Int.MAX_VALUE).size * line <= height
            if (fits) return size
        }
        return FIT_LEAST
    }

    /** Greedy wrap to whole words, with a hard split of any word too long for one line — at most [lines] of them. */
    private fun wrap(text: String, width: Int, fontSize: Int, lines: Int): List<String> {
        val perLine = (width / (fontSize * 0.56)).toInt().coerceAtLeast(1)
        val result = mutableListOf<String>()
        for (paragraph in text.lines()) {
            var line = ""
            // Text is split on single spaces with empty pieces dropped, so runs of spaces
            // collapse. Tabs are already turned into spaces by clean.
            for (raw in paragraph.split(' ').filter { word -> word.isNotEmpty() }) {
                var word = raw
                while (word.length > perLine) {
                    if (line.isNotEmpty()) {
                        result.add(line); line = ""
                    }
                    result.add(word.take(perLine)); word = word.drop(perLine)
                }
                line =
                    if (line.isEmpty()) {
                        word
                    } else if (line.length + 1 + word.length <= perLine) {
                        "$line $word"
                    } else {
                        result.add(line)
                        word
                    }
            }
            if (line.isNotEmpty()) result.add(line)
        }
        if (result.size <= lines) return result
        result.subList(lines, result.size).clear()
        // The last kept line ends in an ellipsis, still within the width.
        result[lines - 1] = fitted(result[lines - 1] + "…", width, fontSize)
        // Worked example: with lines = 3 and five wrapped lines, the last two are dropped and the
        // third becomes "its words…", cut back again by fitted so the ellipsis still fits the
        // width. A lines of zero or less is never passed here, since every caller coerces it to at
        // least one.
        return result
    }

    private fun fitted(line: String, width: Int, fontSize: Int): String {
        val perLine = (width / (fontSize * 0.56)).toInt().coerceAtLeast(1)
        // Worked example: at a width of 56 and size 10, 10 characters fit. Longer text keeps 9 of
        // them, trailing spaces trimmed, and adds "…".
        return if (line.length <= perLine) line else line.take((perLine - 1).coerceAtLeast(0)).trimEnd() + "…"
    }

    /** True when [fill] is a colour dark enough that the words on it go light. */
    private fun dark(fill: String): Boolean {
        // Only the six-digit "#rrggbb" form is read. Any other colour string counts as light, so
        // the words stay dark.
        if (!fill.startsWith("#") || fill.length != 7) return false
        val r = fill.substring(1, 3).toInt(16)
        val g = fill.substring(3, 5).toInt(16)
        val b = fill.substring(5, 7).toInt(16)
        // The brightness is a 299/587/114 weighting of red, green and blue. For example, "#3f3f46"
        // gives about 63, which is below 128 and so counts as dark.
        return (r * 299 + g * 587 + b * 114) / 1000 < 128
    }

    /** SVG numbers with one decimal, and never a locale comma. */
    private fun fmt(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

    companion object {
        const val PAD = 24
        const val EDGE_LABEL_WIDTH = 220

        /** The height of the pill drawn under an edge's label. */
        const val LABEL_HEIGHT = 16.0

        /** The size of a line-end marker's box. */
        private const val MARK = 12.0
        private const val SIZE = 14
        private const val GROUP_SIZE = 13
        private const val LINE = 18
        private const val CHAR_WIDTH = 0.56
        private const val ELLIPSIS = "…"
        private const val FONT = "Segoe UI, Roboto, Helvetica, Arial, sans-serif"
        private const val PAPER = "#f4f4f5"
        private const val WHITE = "#ffffff"
        private const val INK = "#3f3f46"

        /** The blue that linked text and link cards read in. */
        private const val LINK_INK = "#2563eb"
        private const val DEFAULT_STROKE = "stroke=\"#3f3f46\" stroke-width=\"1.5\""
        private const val MUTED = "#71717a"
        private const val NOTE = "#fef9c3"
        private const val GROUP = "#eef2f7"
        private const val CODE_PAPER = "#18181b"
        private const val CODE_RULE = "#3f3f46"
        private const val CODE_INK = "#e4e4e7"
        private const val CODE_MUTED = "#a1a1aa"
        private const val CODE_SIZE = 12

        /** The smallest size a fitted label shrinks to. */
        private const val FIT_LEAST = 6

        /** The largest size a fitted label grows to. */
        private const val FIT_MOST = 96

        /** A diamond's widths sampled at shares of its height, and an ellipse's at degrees around it. */
        private val FIT_SHARES = listOf(0.3, 0.4, 0.5, 0.6, 0.7)
        private val FIT_ANGLES = listOf(25.0, 35.0, 45.0, 55.0, 65.0).map { it * Math.PI / 180 }

        /** How much of a measured region the words may take, the rest kept as breathing room. */
        private const val FIT_ROOM = 0.9
        private const val MONO = "ui-monospace, SFMono-Regular, Menlo, Consolas, monospace"
        private const val JIRA_STATUS = "#e4e4e7"

        /** Half the width of the pill drawn under an edge label [label]. */
        fun labelHalfWidth(label: String): Double {
            val line = clean(label).lineSequence().firstOrNull().orEmpty()
            // This must match the pill edge draws. The width is capped at EDGE_LABEL_WIDTH, since
            // the caption is cut to that width.
            return min(line.length * 12 * 0.56, EDGE_LABEL_WIDTH.toDouble()) / 2 + 4
        }

        /** The plain words of [text], without its style marks and control characters. */
        fun clean(text: String): String = DiagramStyledText.plain(bare(text))

        private fun bare(text: String): String =
            text.replace("\r\n", "\n").filter { it == '\n' || it == '\t' || it >= ' ' }.replace('\t', ' ')

        /** The styles of [text], one per character, or null when every character is plain. */
        fun stylesOf(text: String): List<DiagramStyledText.Style>? =
            DiagramStyledText.stylesOf(bare(text)).takeIf { spans -> spans.any { !it.plain } }

        fun escape(text: String): String = buildString {
            for (ch in text) {
                when (ch) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&#39;")
                    else -> append(ch)
                }
            }
        }
    }
}
