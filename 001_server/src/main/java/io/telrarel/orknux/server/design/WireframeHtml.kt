package io.telrarel.orknux.server.design

import kotlin.math.abs

/**
 * Turns the wireframe elements painted into the design canvas into a single, self-contained HTML
 * page — no external resources, no scripts, no remote fonts/images.
 *
 * The design canvas is an absolute-position layout; this reproduces that layout in HTML: a wrapper
 * per "screen", every element an absolutely positioned child. When the canvas holds several top-level
 * `frame`s each around its own boxes, every frame becomes a screen; elements not inside any frame form
 * a fallback screen sized to them.
 */
class WireframeHtml(
    /** Resolves a canvas image's `artifact` id to a ready `data:image/...` URI (null when unknown). */
    private val picture: (String) -> String? = { null },
) {

    data class Screen(
        val title: String?, // label of the frame this screen is; null for the fallback "unframed" screen
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val elements: List<WireframeElement>,
        val framed: Boolean, // true when the screen is drawn inside a frame border
        val id: String? = null, // the frame's element id (null for the fallback screen)
        val frame: WireframeElement? = null, // the frame's stored look for drawing its box (null for the fallback screen)
    )

    fun page(name: String, elements: List<WireframeElement>): String {
        val sb = StringBuilder()
        sb.append("<!doctype html>\n<html lang=\"en\">\n<head>\n")
        sb.append("<meta charset=\"utf-8\">\n")
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
        // No network/media at all: block external resources even if a value sneaks through as markup.
        sb.append("<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; style-src 'unsafe-inline'; img-src data:\">\n")
        sb.append("<title>").append(escape(name)).append("</title>\n")
        sb.append("<style>\n").append(STYLE).append("</style>\n")
        val screens = screens(elements)
        // A wireframe whose first frame has a solid background paints that fill over the whole
        // page, with text tuned to stay legible against it. Anything else keeps the neutral backdrop.
        val backdrop = backdropOf(screens)
        if (backdrop != null) {
            sb.append("<style>body { background: ").append(backdrop)
                .append("; color-scheme: ").append(if (dark(backdrop)) "dark" else "light")
                .append("; }</style>\n")
        }
        sb.append("</head>\n<body>\n")
        if (screens.isEmpty()) sb.append("<h1 class=\"wireframe-name\">").append(escape(name)).append("</h1>\n")
        // Shared arrowhead for every uncoloured canvas arrow. Pure SVG, no script.
        sb.append("<svg class=\"defs\" aria-hidden=\"true\" width=\"0\" height=\"0\"><defs>")
            .append("<marker id=\"wf-arrowhead\" viewBox=\"0 0 10 10\" refX=\"9\" refY=\"5\" ")
            .append("markerWidth=\"8\" markerHeight=\"8\" orient=\"auto-start-reverse\">")
            .append("<path d=\"M 0 0 L 10 5 L 0 10 z\" fill=\"#3f3f46\"/></marker></defs></svg>\n")
        for (screen in screens) screen(sb, screen, titled = screens.size > 1)
        sb.append("</body>\n</html>\n")
        return sb.toString()
    }

    /**
     * Splits the painted elements into one [Screen] per outermost `frame`, ordered top to bottom, then
     * left to right. A frame lying inside another is treated as content. An element belongs to the
     * smallest outer frame that holds its centre. Content outside every frame lands on a fallback
     * screen, marked not-[Screen.framed], sized to the bounds of that content. A wireframe with no
     * frames is therefore one unframed screen.
     */
    fun screens(elements: List<WireframeElement>): List<Screen> {
        val frames = elements.filter { it.type == WireframeElementType.FRAME }
        // Screens are the *outermost* frames: drop any frame that lies fully inside another, so a
        // frame nested in another is treated as content. Of two frames holding each other, the one
        // listed first wins. Two frames that overlap without containing each other both stay screens.
        val screenFrames = frames.filter { f ->
            frames.none { g ->
                g !== f && holds(g, f) && (!holds(f, g) || elements.indexOf(g) < elements.indexOf(f))
            }
        }

        // Bucket each element by the smallest outer frame that holds its centre; the rest are fallback.
        val buckets = LinkedHashMap<WireframeElement, MutableList<WireframeElement>>().apply {
            screenFrames.forEach { put(it, mutableListOf()) }
        }
        val fallback = mutableListOf<WireframeElement>()
        // Identity, not equality, excludes the screen frames themselves; a data-class twin of a
        // frame elsewhere in the list still gets bucketed as content.
        for (e in elements.filter { el -> screenFrames.none { it === el } }) {
            val cx = e.x + e.w / 2.0
            val cy = e.y + e.h / 2.0
            // A centre on a frame's edge counts as inside. Area is taken as Long so two large
            // frames can't overflow Int when compared; the smallest wins, so a frame nested in the
            // overlap of two claims its content.
            val owner = screenFrames.filter { cx >= it.x && cx <= it.x + it.w && cy >= it.y && cy <= it.y + it.h }
                .minByOrNull { it.w.toLong() * it.h }
            if (owner != null) buckets.getValue(owner).add(e) else fallback.add(e)
        }

        // Frames sort by y then x, so a frame at (300,0) comes before one at (0,10); the first
        // screen here is the one backdropOf reads.
        val screens = buckets.entries
            .sortedWith(compareBy({ it.key.y }, { it.key.x }))
            .map { (frame, contents) ->
                Screen(
                    title = frame.text,
                    x = frame.x.toInt(),
                    y = frame.y.toInt(),
                    w = frame.w.toInt(),
                    h = frame.h.toInt(),
                    elements = contents,
                    framed = true,
                    id = frame.id,
                    frame = frame,
                )
            }
        if (fallback.isEmpty()) return screens
        // Min/max over both ends so an element with negative w or h (a line drawn up or left)
        // still widens the bounds correctly, e.g. x=50,w=-30 spans 20..50.
        val x = fallback.minOf { minOf(it.x, it.x + it.w) }
        val y = fallback.minOf { minOf(it.y, it.y + it.h) }
        val right = fallback.maxOf { maxOf(it.x, it.x + it.w) }
        val bottom = fallback.maxOf { maxOf(it.y, it.y + it.h) }
        return screens + Screen(
            null, x.toInt(), y.toInt(), maxOf(1, (right - x).toInt()), maxOf(1, (bottom - y).toInt()),
            fallback, framed = false,
        )
    }

    /** True when [inner]'s box lies fully within [outer]'s (inclusive of shared edges). */
    private fun holds(outer: WireframeElement, inner: WireframeElement): Boolean =
        inner.x >= outer.x && inner.y >= outer.y &&
            inner.x + inner.w <= outer.x + outer.w && inner.y + inner.h <= outer.y + outer.h

    /** The solid background colour of the first screen's frame, when it paints one. */
    private fun backdropOf(screens: List<Screen>): String? =
        (screens.firstOrNull()?.frame?.let { WireframeStyle.look(it.props).fill } as? WireframeStyle.Fill.Solid)
            ?.colour

    /** Whether the colour is dark enough that the usual near-black hairlines vanish against it. */
    private fun dark(colour: String): Boolean {
        // Only the first six hex digits are read, so "#rrggbbaa" ignores alpha; short forms like
        // "#fff", names and rgb() give false and keep a light scheme.
        val hex = colour.removePrefix("#").take(6)
            .takeIf { it.length == 6 && it.all { c -> c in '0'..'9' || c.lowercaseChar() in 'a'..'f' } } ?: return false
        // Non-hex digits give false as well, so a six-character value such as "#zzzzzz" keeps a
        // light scheme.
        val (r, g, b) = List(3) { hex.substring(it * 2, it * 2 + 2).toInt(16) / 255.0 }
        // Rec. 709 luma weights on unlinearised channels; e.g. #404040 gives about 0.25, below
        // 0.45, so it counts as dark.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b < 0.45
    }

    private fun screen(sb: StringBuilder, screen: Screen, titled: Boolean = true) {
        sb.append("<section class=\"screen\"")
        screen.id?.let { sb.append(" data-id=\"").append(escape(it)).append('"') }
        screen.title?.let { sb.append(" aria-label=\"").append(escape(it)).append('"') }
        sb.append(">\n")
        // A lone screen only gains a heading once there's more than one screen to tell apart.
        screen.title?.takeIf { titled }?.let {
            sb.append("<h2 class=\"screen-title\">").append(escape(it)).append("</h2>\n")
        }
        sb.append("<div class=\"canvas")
        if (screen.framed) sb.append(" framed")
        // A wrapper frame carries its own stored look; an unframed screen has none and stays bare.
        val look = screen.frame?.let { WireframeStyle.look(it.props) }
        // look is non-null whenever frame is, since both come from the same screen.frame; the !!
        // relies on that pairing.
        val frameCss = screen.frame?.let { css(it, look!!) } ?: ""
        sb.append("\" style=\"width:").append(screen.w).append("px;height:").append(screen.h).append("px")
            .append(frameCss)
            .append("\">\n")
        for (e in screen.elements) element(sb, e, screen.x, screen.y)
        sb.append("</div>\n</section>\n")
    }

    /**
     * The canvas image's `artifact`, as a safe `data:image/...` URI, or null when the element isn't
     * bound to an artifact, the id isn't well-formed, or [picture] gives no image URI for it.
     */
    private fun pictureOf(e: WireframeElement): String? {
        // The id has to match DocumentContent.ARTIFACT before the resolver is even asked, so
        // arbitrary prop text never reaches picture.
        val id = e.props["artifact"]?.toString()?.trim()?.takeIf(DocumentContent.ARTIFACT::matches) ?: return null
        // Anything the resolver returns that isn't a data:image URI is discarded, matching the
        // page's img-src data: policy.
        return picture(id)?.takeIf { it.startsWith("data:image/") }
    }

    private fun element(sb: StringBuilder, e: WireframeElement, ox: Int, oy: Int) {
        val text = escape(e.text ?: "")
        val id = escape(e.id)
        val look = WireframeStyle.look(e.props)
        if (!e.type.box) {
            line(sb, e, ox, oy, id, look)
            return
        }
        // Everything after the position is the element's stored look, not hardcoded dimensions.
        val pos = "left:${e.x - ox}px;top:${e.y - oy}px;width:${e.w}px;height:${e.h}px${css(e, look)}"
        when (e.type) {
            WireframeElementType.FRAME -> {
                sb.append("<div class=\"el frame\" data-id=\"").append(id).append("\" style=\"").append(pos).append("\">")
                if (text.isNotEmpty()) sb.append("<span class=\"frame-title\">").append(text).append("</span>")
                sb.append("</div>\n")
            }
            WireframeElementType.RECT -> sb.append("<div class=\"el rect\" data-id=\"").append(id).append("\" style=\"").append(pos).append("\">").append(text).append("</div>\n")
            WireframeElementType.TEXT -> {
                // Font size comes from the `size` prop, clamped; anything missing or not finite is 14px.
                val size = (e.props["size"] as? Number)?.toDouble()?.takeIf { it.isFinite() }
                    ?.let { it.toInt().coerceIn(TEXT_LEAST, TEXT_MOST) } ?: 14
                val weight = if (e.props["weight"]?.toString()?.trim()?.lowercase() == "bold") 600 else 400
                sb.append("<p class=\"el text\" data-id=\"").append(id).append("\" style=\"").append(pos)
                    .append(";font-size:").append(size).append("px;font-weight:").append(weight)
                    .append("\">").append(text).append("</p>\n")
            }
            WireframeElementType.BUTTON -> {
                val primary = e.props["variant"]?.toString()?.trim()?.lowercase() == "primary"
                val cls = "el button" + (if (primary) " primary" else "")
                sb.append("<button type=\"button\" class=\"").append(cls).append("\" data-id=\"").append(id).append("\" style=\"").append(pos).append("\">").append(text).append("</button>\n")
            }
            // text is already escaped, so interpolating it into placeholder and aria-label keeps
            // quotes from breaking the attribute.
            WireframeElementType.INPUT -> sb.append("<input type=\"text\" class=\"el input\" data-id=\"").append(id).append("\" style=\"").append(pos).append("\"").append(if (text.isEmpty()) "" else " placeholder=\"$text\" aria-label=\"$text\"").append(">\n")
            WireframeElementType.IMAGE -> {
                // A canvas image bound to an artifact renders its picture; otherwise it keeps the
                // empty placeholder with an optional label.
                val src = pictureOf(e)
                if (src != null) {
                    sb.append("<figure class=\"el image picture\" data-id=\"").append(id).append("\" style=\"").append(pos).append("\">")
                    // The alt is always written, empty when unlabelled, so the picture reads as
                    // decorative rather than missing alt text.
                    sb.append("<img src=\"").append(escape(src)).append("\" alt=\"").append(text).append("\">")
                    sb.append(if (text.isEmpty()) "" else "<figcaption>$text</figcaption>")
                    sb.append("</figure>\n")
                } else {
                    sb.append("<figure class=\"el image\" data-id=\"").append(id).append("\" style=\"").append(pos).append("\">")
                    sb.append("<svg viewBox=\"0 0 100 100\" preserveAspectRatio=\"none\" aria-hidden=\"true\"><line x1=\"0\" y1=\"0\" x2=\"100\" y2=\"100\" vector-effect=\"non-scaling-stroke\"/><line x1=\"100\" y1=\"0\" x2=\"0\" y2=\"100\" vector-effect=\"non-scaling-stroke\"/></svg>")
                    sb.append(if (text.isEmpty()) "" else "<figcaption>$text</figcaption>")
                    sb.append("</figure>\n")
                }
            }
            WireframeElementType.NOTE -> sb.append("<aside class=\"el note\" data-id=\"").append(id).append("\" style=\"").append(pos).append("\">").append(text).append("</aside>\n")
            WireframeElementType.CHECKBOX, WireframeElementType.RADIO, WireframeElementType.TOGGLE -> {
                val input = when (e.type) {
                    WireframeElementType.RADIO -> "<input type=\"radio\""
                    WireframeElementType.TOGGLE -> "<input type=\"checkbox\" role=\"switch\" class=\"switch\""
                    else -> "<input type=\"checkbox\""
                }
                sb.append("<label class=\"el check ").append(e.type.key).append("\" data-id=\"").append(id).append("\" style=\"").append(pos).append("\">")
                // All three kinds share the checked flag; a toggle is a styled checkbox with
                // role="switch".
                sb.append(input).append(if (look.checked) " checked" else "").append(">")
                sb.append(if (text.isEmpty()) "" else "<span>$text</span>")
                sb.append("</label>\n")
            }
            WireframeElementType.LINE, WireframeElementType.ARROW -> {} // handled above
        }
    }

    /**
     * Turns the element's stored look into inline style declarations, so what the canvas was painted
     * with is what the HTML is written with. Only present keys are emitted: an element with no look
     * gets none.
     */
    private fun css(element: WireframeElement, look: WireframeStyle.Look): String {
        val out = mutableListOf<String>()
        look.fill?.let { out += "background:${WireframeStyle.written(it)}" }
        look.color?.let { out += "color:$it" }
        border(element, look)?.let { out += "border:$it" }
        look.radius?.let { out += "border-radius:${it}px" }
        look.shadow?.let { out += "box-shadow:${it.css()}" }
        // The whole declaration string is escaped once, since it lands inside a double-quoted
        // style attribute.
        return escape(out.joinToString(separator = "") { ";$it" })
    }

    /**
     * The element's border, written as the whole `border` shorthand. The width and style have to
     * travel together: a `border:` shorthand that omits the width resets it to `medium`.
     */
    private fun border(element: WireframeElement, look: WireframeStyle.Look): String? {
        // With no border part set, the base sheet's per-class border applies untouched instead of
        // being overwritten by defaults.
        if (look.borderWidth == null && look.borderStyle == null && look.borderColor == null) return null
        val primary = element.props["variant"]?.toString()?.trim()?.lowercase() == "primary"
        // Defaults follow the base sheet's borders, so any part of the look left unset reads as before;
        // whatever the stored look sets wins.
        val (width, color) = when (element.type) {
            WireframeElementType.FRAME -> 1.5 to "#3f3f46"
            WireframeElementType.RECT, WireframeElementType.INPUT, WireframeElementType.IMAGE -> 1.0 to "#8a8a93"
            WireframeElementType.BUTTON -> 1.5 to (if (primary) "#52525b" else "#3f3f46")
            WireframeElementType.NOTE -> 1.0 to "#d9c87a"
            else -> 1.0 to "#3f3f46"
        }
        val style = look.borderStyle ?: WireframeStyle.BorderStyle.SOLID
        val wide = look.borderWidth?.toDouble() ?: width
        // Style defaults to solid so a look that sets only a colour or width still draws a visible
        // border.
        return "${WireframeStyle.number(wide)}px ${style.key} ${look.borderColor ?: color}"
    }

    private fun line(sb: StringBuilder, e: WireframeElement, ox: Int, oy: Int, id: String, look: WireframeStyle.Look) {
        // The box is grown by LINE_PAD on every side so stroke width and arrowheads aren't clipped
        // at the ends; e.g. x=10,w=-40 gives x=-38, w=56.
        val x = minOf(e.x, e.x + e.w) - LINE_PAD
        val y = minOf(e.y, e.y + e.h) - LINE_PAD
        val w = abs(e.w) + LINE_PAD * 2
        val h = abs(e.h) + LINE_PAD * 2
        // The start point in the svg's own coordinates; the end is start plus (w,h), which may
        // point up or left.
        val sx = e.x - x
        val sy = e.y - y
        // The stroke is rebuilt from the stored look.
        val colour = look.borderColor
        // The 1.5 fallback matches the sheet's svg.el line stroke, so dash lengths scale with the
        // width actually drawn.
        val wide = look.borderWidth?.toDouble() ?: 1.5
        val stroke = buildString {
            look.borderColor?.let { append("stroke:").append(it).append(';') }
            look.borderWidth?.let { append("stroke-width:").append(it).append(';') }
            when (look.borderStyle) {
                WireframeStyle.BorderStyle.NONE -> append("stroke:none;")
                WireframeStyle.BorderStyle.DASHED ->
                    append("stroke-dasharray:").append(WireframeStyle.number(maxOf(4.0, wide * 3)))
                        .append(' ').append(WireframeStyle.number(maxOf(3.0, wide * 2))).append(';')
                WireframeStyle.BorderStyle.DOTTED ->
                    append("stroke-dasharray:").append(WireframeStyle.number(wide))
                        .append(' ').append(WireframeStyle.number(wide)).append(';')
                else -> {}
            }
        }
        // An uncoloured arrow references the shared marker in the page-level <defs>. A coloured one
        // gets its own marker with a per-element id, since ids must be unique in the document.
        val markerRef = e.id.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val markerId = "wf-arrowhead-$markerRef"
        val marker = when {
            e.type != WireframeElementType.ARROW -> ""
            colour == null -> " marker-end=\"url(#wf-arrowhead)\""
            else -> " marker-end=\"url(#$markerId)\""
        }
        sb.append("<svg class=\"el ").append(e.type.key).append("\" data-id=\"").append(id).append("\" aria-hidden=\"true\" ")
        sb.append("style=\"left:${x - ox}px;top:${y - oy}px;width:${w}px;height:${h}px")
        // A shadow is a filter on the stroke rather than a box-shadow, so it follows a diagonal line
        // instead of falling from an invented edge.
        look.shadow?.takeIf { it != WireframeStyle.Shadow.NONE }?.let { s ->
            sb.append(";filter:drop-shadow(0 ${s.dy}px ${s.blur / 2}px rgba(0,0,0,${s.opacity}))")
        }
        sb.append("\" viewBox=\"0 0 $w $h\">")
        // The coloured arrowhead's marker lives beside the line it points with, so the shared
        // definition never has to know any colour.
        if (e.type == WireframeElementType.ARROW && colour != null) {
            sb.append("<defs><marker id=\"").append(markerId).append("\" viewBox=\"0 0 10 10\" refX=\"9\" refY=\"5\" markerWidth=\"8\" markerHeight=\"8\" orient=\"auto-start-reverse\">")
            sb.append("<path d=\"M 0 0 L 10 5 L 0 10 z\" fill=\"").append(colour).append("\"/></marker></defs>")
        }
        sb.append("<line x1=\"$sx\" y1=\"$sy\" x2=\"${sx + e.w}\" y2=\"${sy + e.h}\"")
            .append(marker)
        // Only properties the look sets are written inline; the rest fall back to the svg.el line
        // rule.
        if (stroke.isNotEmpty()) sb.append(" style=\"").append(escape(stroke)).append('"')
        sb.append("/></svg>\n")
    }

    companion object {
        const val TEXT_LEAST = 6
        const val TEXT_MOST = 200

        private const val LINE_PAD = 8

        /**
         * A file name for a wireframe: characters not allowed in file names become spaces, runs of
         * whitespace collapse, and the result is trimmed and capped at 120 characters, falling back
         * to "wireframe" when nothing is left.
         */
        fun fileName(name: String, extension: String): String {
            val cleaned = name
                .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(120)
            val base = cleaned.ifEmpty { "wireframe" }
            return "$base.$extension"
        }

        /**
         * HTML-escapes text for both element content and attribute values, so wireframe text is
         * never interpolated raw.
         */
        fun escape(text: String): String {
            val out = StringBuilder(text.length)
            for (c in text) when (c) {
                '&' -> out.append("&amp;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                else -> out.append(c)
            }
            return out.toString()
        }

        private const val STYLE = """*, *::before, *::after { box-sizing: border-box; }
body { display: flex; flex-direction: column; align-items: center; gap: 48px; min-height: 100vh; margin: 0; padding: 48px 16px; background: #e7e7ea; color: #3f3f46; font: 14px/1.3 system-ui, -apple-system, "Segoe UI", Roboto, sans-serif; }
@media (prefers-color-scheme: dark) { body { background: #18181b; } .screen-title { color: #a1a1aa; } }
.wireframe-name { margin: 0; font-size: 20px; font-weight: 600; }
.defs { position: absolute; width: 0; height: 0; overflow: hidden; }
.screen { max-width: 100%; margin: 0; overflow-x: auto; overflow-y: hidden; }
.screen-title { margin: 0 0 8px; color: #8a8a93; font-size: 12px; font-weight: 400; }
.canvas { position: relative; }
.canvas.framed { background: #ffffff; border: 1.5px solid #3f3f46; border-radius: 10px; }
.el { position: absolute; margin: 0; overflow: hidden; white-space: pre-wrap; overflow-wrap: anywhere; }
.frame { overflow: visible; background: #ffffff; border: 1.5px solid #3f3f46; border-radius: 10px; }
.frame-title { position: absolute; left: 0; bottom: 100%; padding-bottom: 4px; color: #8a8a93; font-size: 12px; white-space: nowrap; }
.rect { display: flex; align-items: center; justify-content: center; padding: 0 8px; background: #ececef; border: 1px solid #8a8a93; border-radius: 6px; text-align: center; }
.text { color: #3f3f46; }
.button { display: flex; align-items: center; justify-content: center; padding: 0 8px; background: #ffffff; color: #3f3f46; border: 1.5px solid #3f3f46; border-radius: 8px; font: inherit; text-align: center; cursor: pointer; }
.button.primary { background: #52525b; border-color: #52525b; color: #ffffff; }
.input { padding: 0 12px; background: #ffffff; color: #3f3f46; border: 1px solid #8a8a93; border-radius: 6px; font: inherit; }
.input::placeholder { color: #8a8a93; }
.image { display: flex; align-items: flex-end; justify-content: center; padding: 6px; background: #ececef; border: 1px solid #8a8a93; border-radius: 4px; }
.image svg { position: absolute; inset: 0; width: 100%; height: 100%; }
.image line { stroke: #8a8a93; stroke-width: 1; }
.image.picture { background: transparent; border: none; padding: 0; }
.image img { position: absolute; inset: 0; width: 100%; height: 100%; object-fit: contain; }
.image figcaption { position: relative; color: #8a8a93; font-size: 12px; }
.note { padding: 10px; background: #fdf3c4; border: 1px solid #d9c87a; border-radius: 2px; font-size: 13px; }
.check { display: flex; align-items: center; gap: 8px; color: #3f3f46; white-space: nowrap; cursor: pointer; }
.check input { flex: none; width: 16px; height: 16px; margin: 0; accent-color: #52525b; }
.check input.switch { appearance: none; position: relative; width: 32px; height: 18px; border: 1.5px solid #8a8a93; border-radius: 9px; background: #ffffff; }
.check input.switch::before { content: ""; position: absolute; top: 2px; left: 2px; width: 11px; height: 11px; border-radius: 50%; background: #8a8a93; }
.check input.switch:checked { background: #52525b; border-color: #52525b; }
.check input.switch:checked::before { left: 16px; background: #ffffff; }
svg.el { overflow: visible; }
svg.el line { stroke: #3f3f46; stroke-width: 1.5; fill: none; }
"""
    }
}
