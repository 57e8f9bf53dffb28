/*
 * Exposes SVG work to a model as four tools and to running scripts as one function. For tool
 * calls, `run` parses the JSON arguments once and dispatches on the short name. Drawing and PNG
 * conversion both go through `png`, which reads width and background and hands the markup to
 * `SvgRenderer`. Results are passed to `drawing` or `vectors` together with the session store.
 * Reading and conversion look up stored content through `held` and `pngHeld`, and measuring is
 * passed whole to `SvgMeasure`. Every failure comes back as a JSON object with a single "error"
 * field, and `call` builds the same JSON shape from positional arguments so both paths parse width
 * and background identically.
 */
package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.plugin.SvgRenderer
import io.telrarel.orknux.workflow.script.ScriptResult
import java.awt.Color
import java.util.Base64
import javax.imageio.ImageIO
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * SVG markup, drawn as a picture for a person to look at and kept as an SVG or as its picture,
 * read back as markup, and its shapes measured without the file entering the conversation.
 */
@Component
class SvgCapability(
    private val svgs: SvgRenderer,
    private val scratch: LlmSessionStore,
    private val mapper: ObjectMapper,
    private val installation: InstallationSettings,
    private val measuring: SvgMeasure,
) : EmbeddedCapability {

    /**
     * The fallback message in run prefixes the short tool name with "svg_", the same form as the
     * companion's RENDER_TOOL, READ_TOOL and MEASURE_TOOL.
     */
    override val key: String = CAPABILITY
    override val name: String = "SVG"

    /**
     * A fresh list of descriptors is built on every call, in the order draw, read, measure, toPng;
     * run dispatches on these same short names.
     */
    override fun tools(): List<EmbeddedTool> {
        val drawParams =
            listOf(
                EmbeddedParam("svg", ValueType.STRING, "The SVG markup.", true),
                EmbeddedParam(
                    FORMAT, ValueType.STRING,
                    "\"png\" (the default) or \"svg\". Either way the answer is a contentKey.",
                ),
                EmbeddedParam(
                    WIDTH, ValueType.NUMBER,
                    "How wide the PNG is, in pixels; the height follows.",
                ),
                EmbeddedParam(
                    BACKGROUND, ValueType.STRING,
                    "Behind the PNG: a #hex colour, or \"transparent\". White by default.",
                ),
                SHOW_PICTURE,
            )
        // Reads the markup back, so it can be changed and drawn again.
        val readParams = listOf(EmbeddedParam("key", ValueType.STRING, "The contentKey of the SVG.", true))
        // Each tool that looks up stored content gets its own StoredReader, given the SVG content
        // type and the name of the parameter that carries the key.
        val reader = StoredReader(setOf("image/svg+xml"), "key")
        // Measuring answers for the model: only a table of numbers enters the conversation.
        val measureParams = listOf(
            EmbeddedParam("key", ValueType.STRING, "The contentKey of the SVG.", true),
            EmbeddedParam(
                "select", ValueType.STRING,
                "An XPath 1.0 expression choosing the elements to measure, such as " +
                    "//svg:circle | //svg:path[contains(@style,'stroke:none')]. " +
                    "Left out, every shape.",
            ),
            EmbeddedParam(
                "stats", ValueType.STRING,
                "Which of \"sizes\", \"pitch\" and \"spacing\" to add, comma separated, or \"all\".",
            ),
            EmbeddedParam(
                "group_by", ValueType.STRING,
                "\"proximity\" to group shapes that are close together.",
            ),
            EmbeddedParam(
                "gap", ValueType.NUMBER,
                "How close, edge to edge, two shapes are to be grouped, in the answer's units. " +
                    "Left out, worked out from the shapes' pitch.",
            ),
            EmbeddedParam(
                "max_size", ValueType.NUMBER,
                "Leave out shapes whose width or height is larger than this, in the answer's units " +
                    "- a copper pour or a background the size of the drawing, which every other " +
                    "shape touches.",
            ),
            EmbeddedParam(
                "mm", ValueType.BOOLEAN,
                "true to answer in millimetres, where the file says how large a user unit is.",
            ),
            EmbeddedParam(
                "stroke", ValueType.BOOLEAN,
                "false to measure the geometry without the stroke's width.",
            ),
            EmbeddedParam(
                "precision", ValueType.NUMBER,
                "Decimal places in the answer. Left out, 4.",
            ),
            EmbeddedParam(
                "offset", ValueType.NUMBER,
                "How many rows to skip, for the next page.",
            ),
            EmbeddedParam(
                "limit", ValueType.NUMBER,
                "How many rows to list; 0 for none, for totals and statistics only.",
            ),
        )
        val measureReader = StoredReader(setOf("image/svg+xml"), "key")
        // Neither key nor svg is required here; run settles which is used, trying a PNG under the
        // key, then an SVG under the key, then the inline markup.
        val toPngParams =
            listOf(
                // Not required: the markup may be given as svg instead.
                EmbeddedParam("key", ValueType.STRING, "The contentKey of the SVG."),
                EmbeddedParam("svg", ValueType.STRING, "The SVG markup, where there is no key."),
                EmbeddedParam(
                    WIDTH, ValueType.NUMBER,
                    "How wide the PNG is, in pixels; the height follows.",
                ),
                EmbeddedParam(
                    BACKGROUND, ValueType.STRING,
                    "Behind the PNG: a #hex colour, or \"transparent\". White by default.",
                ),
                SHOW_PICTURE,
            )
        val toPngReader = StoredReader(setOf("image/svg+xml"), "key")
        return listOf(
            EmbeddedTool(
                DRAW,
                "Draws SVG markup you write and answers it as a picture you can look at or send. " +
                    "Start with <svg xmlns=\"http://www.w3.org/2000/svg\" width=\"…\" height=\"…\" " +
                    "viewBox=\"…\">. Colour with fill and stroke: names (teal), #hex, rgb() and hsl() " +
                    "with alpha, fill-opacity, and <linearGradient> or <radialGradient> under <defs>. " +
                    "Nothing outside the markup is fetched, so no linked images or web fonts. Write " +
                    "text as it is spelt: Polish and other accented letters (ą, ł, é), Greek, Cyrillic " +
                    "and common symbols (♩ ♪ ♭ ♯) draw properly. Rarer signs such as the treble clef " +
                    "and Chinese or Japanese characters come out as empty boxes, so draw those as shapes. " +
                    "A diagram or a chart has a tool of its own that draws it from a description. For an " +
                    "illustration, an icon or a picture - not for a mockup or wireframe of a screen, a " +
                    "page, a form or an app's UI: where you have orknux_create_wireframe, whether in " +
                    "hand or to load, draw that as a wireframe with it, which a person can open and " +
                    "change in the wireframe editor.",
                drawParams,
                summary = "Pictures in SVG, not screen mockups",
                readOnly = true,
            ),
            EmbeddedTool(
                READ,
                "Answers the markup of an SVG kept under a key in this session - a drawing made as " +
                    "svg, an attached .svg file - so it can be read or changed and drawn again. To " +
                    "look at it as a picture, ask for it as a picture instead. Do not read " +
                    "a large SVG whole to answer a question about it - a drawing exported from a CAD " +
                    "tool is hundreds of thousands of characters of coordinates: count or list its " +
                    "elements with xml_query, and measure sizes, positions, spacing and groups of " +
                    "its shapes with svg_measure; only their answers enter the conversation.",
                readParams,
                summary = "Reads the SVG markup kept under a key.",
                reads = reader,
                readOnly = true,
            ),
            EmbeddedTool(
                MEASURE,
                "Measures the shapes of an SVG kept under a key in this session without the file " +
                    "entering the conversation: only a table of numbers does. Use it instead of " +
                    "reading a large SVG whole with svg_read - a PCB layer, a floor plan, a chart. " +
                    "Answers each shape's bounding box (x, y, width, height) in user units with every " +
                    "transform of its groups applied, the overall extent, and how many millimetres a " +
                    "user unit is where the file says (width=\"..mm\" over a viewBox). Chooses every " +
                    "path, rect, circle, ellipse, line, polyline and polygon, or what an XPath in " +
                    "select chooses (as xml_query writes one). A box includes the stroke's width " +
                    "unless stroke is false. stats adds, for the chosen shapes: sizes (distinct " +
                    "width x height with counts), pitch (each one's nearest neighbour, centre to " +
                    "centre), spacing (the closest pairs edge to edge, and how many touch). group_by " +
                    "\"proximity\" groups shapes whose edges are within gap of each other - pads into " +
                    "footprints; leave out a pour or a background that touches everything with " +
                    "max_size. Totals are always given; lists are paged with offset and limit, and " +
                    "limit 0 leaves the per-shape rows out.",
                measureParams,
                "Measures an SVG's shapes - boxes, sizes, pitch, spacing, groups - without reading it whole.",
                null,
                measureReader,
                readOnly = true,
            ),
            EmbeddedTool(
                TO_PNG,
                "Turns an SVG into a PNG picture you can look at or send. Give the key an SVG is " +
                    "kept under in this session - a diagram or a drawing made as svg, an uploaded " +
                    ".svg - or the markup as svg.",
                toPngParams,
                summary = "Turns an SVG into a PNG.",
                reads = toPngReader,
                readOnly = true,
            ),
        )
    }

    // The same rendering for running code.
    override fun functions(): List<EmbeddedFunction> = listOf(
        EmbeddedFunction(
            name = TO_PNG,
            description = "Draws SVG markup as a PNG and answers it as base64, with the size it came out.",
            params =
                listOf(
                    EmbeddedParam("svg", ValueType.STRING, "The SVG markup.", true),
                    EmbeddedParam(WIDTH, ValueType.NUMBER, "How wide the PNG is, in pixels."),
                    EmbeddedParam(
                        BACKGROUND, ValueType.STRING, "A #hex colour, or \"transparent\".",
                    ),
                ),
        ),
    )

    /**
     * Names reach this method without the "svg_" prefix. Any arguments that do not parse as JSON
     * are refused before the name is looked at.
     */
    override fun run(
        name: String,
        arguments: String,
        workspaceId: Long,
        sessionId: Long?,
    ): String {
        // runCatching turns a parse exception into null, so malformed input yields an error object
        // instead of an exception.
        val asked =
            runCatching { mapper.readTree(arguments) }.getOrNull()
                ?: return refusal("That is not valid JSON.")
        when (name) {
            // The markup is always rendered, even when svg is the format asked for. Markup the
            // renderer refuses is therefore never kept, in either format.
            DRAW -> {
                val svg =
                    text(asked, "svg")?.takeIf { it.isNotBlank() }
                        ?: return refusal("Give the svg markup.")
                // Either way the answer is a contentKey.
                val wanted =
                    text(asked, FORMAT)?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: "png"
                val drawn =
                    when (val rendered = png(svg, asked)) {
                        is Png.Refused ->
                            return refusal(rendered.reason)
                        is Png.Drawn -> rendered.picture
                    }
                // Both branches store their result under the label "drawing". The PNG branch also
                // passes the pixel size the renderer produced.
                return when (wanted) {
                    // The markup kept as it was written.
                    "svg" -> vectors(mapper, scratch, sessionId, "drawing", svg, "svg")

                    else -> drawing(mapper, scratch, sessionId, "drawing", drawn.png, drawn.width, drawn.height, "png")
                }
            }
            READ -> {
                // The key is checked here as well as inside held, so that a missing key gets its
                // own message rather than the lookup-failed one.
                val key =
                    text(asked, "key")?.trim()?.takeIf { it.isNotEmpty() }
                        ?: return refusal("Give the key of an SVG.")
                // Null covers several cases: there is no session, nothing is stored under the key,
                // or what is stored does not begin like markup.
                val svg = held(asked, sessionId)
                if (svg == null) {
                    // Without a session there is nothing to inspect. With one, a key that holds a
                    // known kind is reported by that kind, for example "k" holds image/png, not an
                    // SVG.
                    if (sessionId != null) {
                        val kind = scratch.kindOf(sessionId, key)?.contentType
                        if (kind != null) {
                            return refusal("\"$key\" holds $kind, not an SVG.")
                        }
                    }
                    // Otherwise the store words the message, and is given this sentence as its
                    // default.
                    return refusal(
                        scratch.nothingUnder(sessionId, key, "Nothing in this session is kept under \"$key\" as an SVG."),
                    )
                }
                // A LinkedHashMap keeps "svg" ahead of "characters" in the JSON. The count is
                // String.length, which counts UTF-16 units.
                return mapper.writeValueAsString(
                    linkedMapOf<String, Any>(
                        "svg" to svg,
                        "characters" to svg.length,
                    ),
                )
            }
            // Lookup order matters here. When the key names a stored SVG and svg markup is also
            // given, the stored SVG wins.
            TO_PNG -> {
                // A PNG kept under the key is answered as the picture it is.
                pngHeld(asked, sessionId)?.let { return it }
                // A key that holds no SVG falls back to the inline markup.
                val svg =
                    held(asked, sessionId)
                        ?: text(asked, "svg")?.takeIf { it.isNotBlank() }
                // Only reached when neither the key nor the inline svg produced markup. With no
                // key at all, the caller is asked for either one.
                if (svg == null) {
                    val key = text(asked, "key") ?: return refusal("Give the key of an SVG, or its markup as svg.")
                    // kindOf is asked with the trimmed key, but the message quotes the key as it
                    // was given.
                    val kind = if (sessionId != null) scratch.kindOf(sessionId, key.trim())?.contentType else null
                    val message = if (kind == null) {
                        scratch.nothingUnder(sessionId, key)
                    } else {
                        "\"$key\" holds $kind, not an SVG."
                    }
                    return refusal(message)
                }
                // The same width and background rules as drawing apply. The result is stored under
                // the label "picture" rather than "drawing".
                return when (val drawn = png(svg, asked)) {
                    is Png.Refused ->
                        refusal(drawn.reason)
                    is Png.Drawn ->
                        drawing(
                            mapper, scratch, sessionId, "picture",
                            drawn.picture.png, drawn.picture.width, drawn.picture.height, "png",
                        )
                }
            }
            // All argument checking for measuring happens in SvgMeasure, which receives the
            // already-parsed node.
            MEASURE -> return measuring.run(asked, sessionId)
        }
        return refusal("There is no tool called svg_$name.")
    }

    // Positional arguments fill the same fields the tool's JSON does, so png() reads both the same way.
    override fun call(
        name: String,
        arguments: List<String>,
        workspaceId: Long,
        sessionId: Long?,
    ): ScriptResult? {
        // Only toPng is offered to scripts, so any other name returns null.
        if (name != TO_PNG) return null
        val node =
            mapper.createObjectNode().apply {
                // A missing first argument becomes an empty svg field. The renderer, not this
                // method, decides what to do with it.
                put("svg", unquotedText(arguments.getOrNull(0)))
                // The width is kept only when it parses as an integer. "640" becomes 640, but
                // "640.5" or "wide" is dropped and the drawing's own size is scaled instead. The
                // tool path refuses such a string outright.
                arguments.getOrNull(1)?.trim()?.toIntOrNull()?.let { put(WIDTH, it) }
                // An empty background is left out, so png falls back to white.
                unquotedText(arguments.getOrNull(2)).takeIf(String::isNotEmpty)?.let { put(BACKGROUND, it) }
            }
        // Reads back the value just put, which is the unquoted first argument.
        val svg = node.path("svg").stringValue()
        // The answer is JSON with the PNG as standard Base64 plus the width and height it came out
        // at. A refusal becomes ScriptResult.Failed carrying the renderer's or png's reason.
        return when (val drawn = png(svg, node)) {
            is Png.Refused ->
                ScriptResult.Failed(drawn.reason, 0L)
            is Png.Drawn ->
                ScriptResult.Returned(
                    mapper.writeValueAsString(
                        linkedMapOf(
                            "png" to Base64.getEncoder().encodeToString(drawn.picture.png),
                            "width" to drawn.picture.width,
                            "height" to drawn.picture.height,
                        ),
                    ),
                    0L,
                )
        }
    }

    // One reading of the asked-for width and background, for the tools and for call().
    private fun png(svg: String, asked: JsonNode): Png {
        // path() never returns null, so a missing width arrives as a missing node and lands in the
        // else branch.
        val node = asked.path(WIDTH)
        val width: Int? =
            when {
                node.isNumber -> node.intValue()
                // A width string is trimmed and then parsed, so " 800 " gives 800. "800px" does
                // not parse, and the whole drawing is refused.
                node.isString -> node.stringValue().trim().toIntOrNull()
                    ?: return Png.Refused("width is a number of pixels.")
                else -> null
            }
        // The background is lower-cased before colourOf, so "#1E293B" is accepted. A missing or
        // blank value means white, while "transparent" or "none" passes a null colour to the
        // renderer.
        val background: Color? =
            when (val said = text(asked, BACKGROUND)?.trim()?.lowercase()?.takeIf(String::isNotEmpty)) {
                null -> Color.WHITE
                "transparent", "none" -> null
                else ->
                    colourOf(said)
                        ?: return Png.Refused("background is a #hex colour like #1e293b, or \"transparent\".")
            }
        // Without a width, the drawing's own size scales by the installation's setting.
        val scale = if (width == null) installation.drawingScale() else 1.0
        // The renderer's refusal reason is passed through unchanged. A successful drawing is
        // wrapped whole, so callers read png, width and height from it.
        return when (val d = svgs.png(svg, width, scale, background)) {
            is SvgRenderer.Drawing.Refused -> Png.Refused(d.reason)
            is SvgRenderer.Drawing.Drawn -> Png.Drawn(d)
        }
    }

    // The outcome of drawing: the picture, or why it was refused.
    private sealed interface Png {
        data class Drawn(val picture: SvgRenderer.Drawing.Drawn) : Png

        data class Refused(val reason: String) : Png
    }

    // The PNG kept under a key, returned as the picture of it. Null when the key does not name one
    // of this session's PNGs, so the SVG reading that follows answers instead.
    private fun pngHeld(asked: JsonNode, sessionId: Long?): String? {
        // Every early null here lets TO_PNG go on to the SVG lookup instead of failing.
        val named = text(asked, "key")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (sessionId == null) return null
        // Only content the store types as image/png is treated as a stored picture.
        if (scratch.kindOf(sessionId, named)?.contentType != "image/png") return null
        val stored = scratch.get(sessionId, named) ?: return null
        // The stored value may be a JSON string literal holding Base64 or bare Base64 text.
        // Anything that is not a JSON string is used as it stands.
        val encoded =
            runCatching { mapper.readTree(stored) }.getOrNull()?.takeIf { it.isTextual }?.stringValue() ?: stored
        // Text that is not valid Base64 gives null rather than an error.
        val bytes = runCatching { Base64.getDecoder().decode(encoded.trim()) }.getOrNull() ?: return null
        // ImageIO.read returns null for bytes it cannot read as an image. Otherwise the picture's
        // width and height come from the decoded image.
        val image = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() ?: return null
        // The decoded bytes are handed on with the label "picture", just like a freshly rendered
        // PNG.
        return drawing(mapper, scratch, sessionId, "picture", bytes, image.width, image.height, "png")
    }

    // The SVG markup kept under key in this session, or null when the key names none or what it
    // names is not markup.
    private fun held(asked: JsonNode, sessionId: Long?): String? {
        val named = text(asked, "key")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (sessionId == null) return null
        val stored = scratch.get(sessionId, named) ?: return null
        // The kind is fetched after the content, because it decides whether the content is
        // decoded.
        val kind = scratch.kindOf(sessionId, named)
        val encoded =
            runCatching { mapper.readTree(stored) }.getOrNull()?.takeIf { it.isTextual }?.stringValue() ?: stored
        // A binary or unknown kind is tried as base64 text, falling back to the value as it is.
        val content =
            if (kind == null || kind.binary) {
                runCatching { String(Base64.getDecoder().decode(encoded.trim()), Charsets.UTF_8) }
                    .getOrDefault(encoded)
            } else {
                encoded
            }
        // Only the leading whitespace is ignored for this test. The content is returned untrimmed.
        val start = content.trimStart()
        return when {
            // Accepts text starting with "<svg", an XML declaration, or "<!" such as a doctype or
            // a comment. Anything else counts as not markup.
            start.startsWith("<svg") || start.startsWith("<?xml") || start.startsWith("<!") -> content
            else -> null
        }
    }

    // A script argument as text: a JSON string literal unquoted, anything else as given; "" for none or "null".
    private fun unquotedText(argument: String?): String =
        argument?.trim()?.takeIf { it.isNotEmpty() && it != "null" }?.let { given ->
            runCatching { mapper.readTree(given) }.getOrNull()?.takeIf { it.isTextual }?.stringValue() ?: given
        } ?: ""

    /**
     * Only string nodes count. A key or svg given as a number or an object is treated as absent.
     */
    private fun text(node: JsonNode, name: String): String? =
        node.path(name).takeIf { it.isTextual }?.stringValue()

    /**
     * Every refusal has the same shape: one "error" field holding the sentence.
     */
    private fun refusal(said: String): String =
        mapper.writeValueAsString(mapOf("error" to said))

    /**
     * The *_TOOL constants are "svg_" joined to the matching short names that run dispatches on.
     */
    companion object {
        const val CAPABILITY = "svg"
        const val DRAW = "draw"
        const val TO_PNG = "toPng"
        const val RENDER_TOOL = "svg_toPng"
        const val READ = "read"
        const val MEASURE = "measure"
        const val READ_TOOL = "svg_read"
        const val MEASURE_TOOL = "svg_measure"
        const val SVG = "svg"
        const val KEY = "key"
        const val FORMAT = "format"
        const val WIDTH = "width"
        const val BACKGROUND = "background"

        // A lower-case #rgb, #rrggbb or #rrggbbaa colour, or null for anything else.
        fun colourOf(said: String): Color? {
            // A leading '#' and lower-case hex digits are required, so "#ABC" is refused here. The
            // lone "#" leaves an empty string, which passes the digit check but fails on its
            // length.
            val hex =
                said.removePrefix("#").takeIf { said.startsWith("#") && it.all { c -> c.isDigit() || c in 'a'..'f' } }
                    ?: return null
            val full =
                when (hex.length) {
                    // Each digit is doubled, so "abc" becomes "aabbcc".
                    3 -> hex.map { "$it$it" }.joinToString("")
                    6, 8 -> hex
                    else -> return null
                }
            // The first six digits always hold red, green and blue. Any two further digits are
            // alpha, which defaults to opaque 255.
            val rgb = full.substring(0, 6).toInt(16)
            val alpha = if (full.length == 8) full.substring(6).toInt(16) else 255
            // Worked through, "#1e293b80" gives red 30, green 41, blue 59 and alpha 128.
            return Color(rgb shr 16 and 0xff, rgb shr 8 and 0xff, rgb and 0xff, alpha)
        }
    }
}
