package io.telrarel.orknux.server.diagram

import java.util.UUID
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Turns a stored diagram document, a picture of shapes joined by lines, into a [DiagramDrawing],
 * which is sound by construction: every node and edge has an id, a box a place and size, and every
 * edge joins two nodes that exist. And the other way, from a drawing back to the JSON that is stored.
 *
 * It reads leniently: a missing field takes a reasonable default, and a malformed document is
 * turned into one error that says what is wrong and where. Only the one object every document has
 * to be is required. What it does not accept is half an answer: a shape that names a group that is
 * not here, an edge that names a node that is not, two shapes with one id, an unsafe link, a colour
 * that is not a six-digit hex, a shape placed past 100000 pixels. Those come back as an error to
 * fix, not a value with a hole in it.
 */
class DiagramDocument(private val mapper: ObjectMapper) {
    /**
     * Reads a stored document into a drawing. Blank or missing means a diagram nothing has been
     * drawn on yet.
     *
     * @throws DiagramDocumentInvalidException when the document is not what every one is: not JSON,
     *   `nodes`, `edges` or `layers` not a list, or one of their entries not what it has to be.
     */
    fun read(document: String?): DiagramDrawing {
        if (document.isNullOrBlank()) return DiagramDrawing.EMPTY

        val root = try {
            mapper.readTree(document)
        } catch (_: Exception) {
            throw DiagramDocumentInvalidException("it is not JSON")
        }
        if (!root.isObject) throw DiagramDocumentInvalidException("it has to be an object with nodes and edges")

        // A missing or null nodes field reads as an empty list. Any other non-list value is
        // refused by nodes().
        val nodes = nodes(root.path("nodes").takeIf { !it.isMissingNode && !it.isNull } ?: mapper.createArrayNode())
        // Edges are read after nodes. Whether their ends exist is still checked only in checked,
        // once every node is known.
        val edges = edges(
            root.path("edges").takeIf { !it.isMissingNode && !it.isNull } ?: mapper.createArrayNode(),
            nodes,
        )
        val layers = layers(root.path("layers").takeIf { !it.isMissingNode && !it.isNull } ?: mapper.createArrayNode())

        // Group, layer and edge-end references can point either way in the lists, so they are
        // checked only once the whole drawing is built.
        return checked(DiagramDrawing(nodes, edges, layers))
    }

    /**
     * The drawing back as the JSON that is stored. Layers are written only when the drawing has
     * any, so a document nobody has layered reads back to the one it came from.
     */
    fun write(drawing: DiagramDrawing): String = mapper.writeValueAsString(
        buildMap {
            // Leaving out an empty layers field lets a drawing without layers write back the same
            // document it was read from.
            if (drawing.layers.isNotEmpty()) put("layers", drawing.layers.map { shown(it) })
            put("nodes", drawing.nodes.map { shown(it) })
            put("edges", drawing.edges.map { shown(it) })
        },
    )

    // Layers on their own as JSON, or nothing when there are none.
    fun writeLayers(layers: List<DiagramLayer>): String? =
        if (layers.isEmpty()) null else mapper.writeValueAsString(layers.map { shown(it) })

    // Layers stored on their own; anything that cannot be read as them is taken as none.
    fun readLayers(stored: String?): List<DiagramLayer> =
        if (stored.isNullOrBlank()) {
            emptyList()
        } else {
            // Any failure, whether bad JSON, not a list or a bad entry, reads as no layers instead
            // of an error.
            runCatching { layers(mapper.readTree(stored)) }.getOrDefault(emptyList())
        }

    /**
     * Applies a patch to one shape: the same thing as reading the shape with its fields replaced
     * by the patch's. The id cannot be changed by a patch. Applying the patch means writing the
     * shape out and reading it back in, so the result has come through the one code [read] reads
     * with rather than being patched by hand somewhere else.
     */
    fun changed(node: DiagramShape, change: JsonNode, others: Set<String>): DiagramShape {
        val merged = mapper.valueToTree<JsonNode>(shown(node)) as ObjectNode
        change.properties().forEach { (field, value) -> merged.set(field, value) }
        // The id is put back after the patch, so a patch that names an id never changes it.
        merged.put("id", node.id)
        // The position 0 names the shape as node 1 in a message. The others set should hold the
        // ids of the other shapes, so a clash with one of them is refused.
        return this.node(merged, 0, others)
    }

    /**
     * Applies a patch to one edge the same way, with two wrinkles. A kind is a preset, so a patch
     * that changes the kind without naming the line or an end drops those back to what the new
     * kind draws. And a patch that moves an end or changes the routing without giving points drops
     * the old points and label position, which were laid out for the old way between the ends.
     */
    fun changed(edge: DiagramLink, change: JsonNode, others: Set<String>): DiagramLink {
        val merged = mapper.valueToTree<JsonNode>(shown(edge)) as ObjectNode
        if (change.has("kind")) {
            // Any style field the patch does not name is removed, so edge() takes it from the new
            // kind. A field the patch does name is set from the patch just below.
            STYLED.filterNot(change::has).forEach(merged::remove)
        }
        // Moving the end is not moving the way between the ends: the old bends belong to the old route.
        if (!change.has("points") && ROUTED.any(change::has)) {
            merged.remove("points")
            merged.remove("labelAt")
        }
        // Points given without a label position make the old labelAt stale, since it was placed
        // along the old points.
        if (change.has("points") && !change.has("labelAt")) merged.remove("labelAt")
        // The patch is applied only after the removals, so a field the patch names is never lost
        // to them.
        change.properties().forEach { (field, value) -> merged.set(field, value) }
        // Same as for a shape: the id comes from the edge being changed, not from the patch.
        merged.put("id", edge.id)
        return this.edge(merged, 0, others)
    }

    // The document's nodes. An id nobody gave one is minted here, and the ids already in use are
    // refused and never minted.
    fun nodes(list: JsonNode): List<DiagramShape> {
        if (!list.isArray) throw DiagramDocumentInvalidException("nodes has to be a list")
        // Each node's id is put aside before the next is read, so each is checked against the
        // ones before it.
        val taken = mutableSetOf<String>()
        // The id goes into taken only after the node is read, so a later node with the same id is
        // refused. An id minted for a node with none is also added, and no later mint can repeat
        // it.
        return List(list.size()) { i -> node(list[i], i, taken).also { taken.add(it.id) } }
    }

    fun edges(list: JsonNode, nodes: List<DiagramShape>): List<DiagramLink> {
        if (!list.isArray) throw DiagramDocumentInvalidException("edges has to be a list")
        val taken = mutableSetOf<String>()
        // Edge ids are checked against each other here and again in checked, which also covers a
        // drawing built without this method.
        return List(list.size()) { i -> edge(list[i], i, taken).also { taken.add(it.id) } }
    }

    // One node, named from 1 in whatever it is told, so a message about it points at the input
    // rather than at a slot inside this. Whether its parent is a group and whether that group is
    // inside it is decided for the whole picture in [checked], since a node may come before its
    // group as well as after it.
    fun node(node: JsonNode, at: Int, taken: Set<String>): DiagramShape {
        if (!node.isObject) throw DiagramDocumentInvalidException("node ${at + 1} is not an object")

        // kind is tried first and shape is read only when kind is absent or not text. A kind that
        // is present but unknown is refused, not replaced by shape.
        val asked = text(node.path("kind")) ?: text(node.path("shape"))
        val kind = if (asked == null) {
            DiagramNodeKind.BOX
        } else {
            DiagramNodeKind.byKey(asked) ?: throw DiagramDocumentInvalidException(
                "node ${at + 1} has kind $asked, which is not one of ${DiagramNodeKind.entries.joinToString(", ") { it.key }}",
            )
        }
        val id = id(node, "node ${at + 1}", taken)
        val label = text(node.path("label"))?.trim().orEmpty()

        val x = number(node, "x", id, 0)
        val y = number(node, "y", id, 0)
        // A node is meant to be seen, so one too small to grab is bumped up to the least size
        // rather than refused.
        val w = number(node, "w", id, kind.w).coerceAtLeast(MIN_SIZE)
        val h = number(node, "h", id, kind.h).coerceAtLeast(MIN_SIZE)

        return DiagramShape(
            id = id,
            kind = kind,
            label = label,
            x = x,
            y = y,
            w = w,
            h = h,
            color = color(node.path("color"), id),
            notes = text(node.path("notes"))?.takeIf { it.isNotBlank() },
            // Whether this is inside a group is said here, and whether that group is one at all
            // is said by it, so the one cannot be checked before the other is known. It is settled
            // for the whole picture in [checked].
            parent = text(node.path("parent"))?.trim()?.takeIf { it.isNotEmpty() },
            layer = text(node.path("layer"))?.trim()?.takeIf { it.isNotEmpty() },
            link = link(node.path("link"), id),
            border = color(node.path("border"), id),
            borderWidth = thickness(node.path("borderWidth"), "node $id", "borderWidth"),
            rotation = turn(node.path("rotation"), id),
            align = text(node.path("align"))?.trim()?.takeIf { it.isNotEmpty() }?.let { said ->
                DiagramTextAlign.byKey(said) ?: throw DiagramDocumentInvalidException(
                    "node $id has align $said, which is not one of ${DiagramTextAlign.entries.joinToString(", ") { it.key }}",
                )
            },
            valign = text(node.path("valign"))?.trim()?.takeIf { it.isNotEmpty() }?.let { said ->
                DiagramTextValign.byKey(said) ?: throw DiagramDocumentInvalidException(
                    "node $id has valign $said, which is not one of ${DiagramTextValign.entries.joinToString(", ") { it.key }}",
                )
            },
            textSize = textSize(node.path("textSize"), id),
            textFit = node.path("textFit").takeIf { it.isBoolean && it.booleanValue() }?.let { true },
            source = source(node.path("source"), kind, id),
            // Either nothing, the id of an uploaded picture, or the address of one on the web.
            // Never anything else: this is rendered as a picture.
            image = text(node.path("image"))?.trim()?.takeIf { it.isNotEmpty() }?.also { said ->
                if (!(said.length <= 2000 && (said.all(Char::isDigit) || PICTURE_ADDRESS.matches(said)))) {
                    throw DiagramDocumentInvalidException(
                        "node $id has image $said, which is neither an uploaded picture's id nor an address on the web (https://...)",
                    )
                }
            },
        )
    }

    // A rotation given as a number or a string of one. Anything else has changed what the shape
    // should look like, so it is said, not dropped; a turn that comes out to nothing is left out
    // rather than carried as zero.
    private fun turn(value: JsonNode, id: String): Int? {
        if (value.isMissingNode || value.isNull) return null
        val degrees = when {
            value.isNumber -> value.doubleValue()
            value.isString -> value.stringValue()?.trim()?.toDoubleOrNull()
            else -> null
        }
        // The bound of a million degrees comes before rounding, so a huge but finite value is
        // refused here rather than reaching roundToInt and Math.floorMod.
        if (degrees == null || !degrees.isFinite() || degrees.absoluteValue > 1_000_000) {
            throw DiagramDocumentInvalidException("node $id has rotation $value, which is not a number of degrees")
        }
        // floorMod keeps the turn in 0 to 359 even for a negative input, so -90 is stored as 270
        // and 450 as 90. A whole turn such as 360 or -720 comes to 0 and is left out, as if no
        // rotation had been given.
        return Math.floorMod(degrees.roundToInt(), 360).takeIf { it != 0 }
    }

    // A text size in pixels, given as a number or a string of one, from LEAST_TEXT to MOST_TEXT;
    // a blank string is none. Outside that, or not a number, it is said rather than dropped.
    private fun textSize(value: JsonNode, id: String): Int? {
        if (value.isMissingNode || value.isNull) return null
        // A blank string is treated like a missing field. A non-blank string that is not a number
        // is refused below.
        if (value.isString && value.stringValue().isNullOrBlank()) return null
        val size = when {
            value.isNumber -> value.doubleValue()
            value.isString -> value.stringValue()?.trim()?.toDoubleOrNull()
            else -> null
        }?.takeIf(Double::isFinite)?.roundToInt()
        if (size == null || size !in LEAST_TEXT..MOST_TEXT) {
            throw DiagramDocumentInvalidException(
                "node $id has textSize $value, which is not a whole number of pixels from $LEAST_TEXT to $MOST_TEXT",
            )
        }
        return size
    }

    // A stroke width in pixels, given as a number or a string of one, from 1 to MOST_THICKNESS.
    // Outside that, or not a number, it is said rather than dropped.
    private fun thickness(value: JsonNode, of: String, field: String): Int? {
        if (value.isMissingNode || value.isNull) return null
        val width = when {
            value.isNumber -> value.doubleValue()
            value.isString -> value.stringValue()?.trim()?.toDoubleOrNull()
            else -> null
        }?.roundToInt()
        if (width == null || width !in 1..MOST_THICKNESS) {
            throw DiagramDocumentInvalidException(
                "$of has $field $value, which is not a whole number of pixels from 1 to $MOST_THICKNESS",
            )
        }
        return width
    }

    // A code node's GitHub file address, kept exactly as written, or a Jira node's issue, kept as
    // its key whether it was given as the key or as the issue's address. Any of the other kinds
    // keep nothing.
    private fun source(value: JsonNode, kind: DiagramNodeKind, id: String): String? {
        val said = text(value)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return when (kind) {
            DiagramNodeKind.CODE -> {
                // Only whether the address parses as a GitHub file is checked. What is stored is
                // the text exactly as given.
                if (DiagramCodeSource.of(said) == null) {
                    throw DiagramDocumentInvalidException(
                        "node $id has source $said, which is not a GitHub file's address (https://github.com/owner/repo/blob/<ref>/<path>, with #L10-L40 for at most 2000 lines)",
                    )
                }
                said
            }
            // A Jira source is stored as its key even when it was given as the issue's address. A
            // source on any other kind is dropped without an error.
            DiagramNodeKind.JIRA -> DiagramJiraSource.of(said)?.key ?: throw DiagramDocumentInvalidException(
                "node $id has source $said, which is neither a Jira issue key (PROJ-123) nor an issue's address",
            )
            else -> null
        }
    }

    // A link is a place a click goes: a web or mail address, or another diagram, a document or a
    // wireframe, and anything else is refused rather than stored, because this is rendered as
    // something a visitor can click. The test is not that it has a protocol: a javascript: address
    // has one as well.
    private fun link(value: JsonNode, of: String): String? {
        val said = text(value)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (said.length > 2000) {
            throw DiagramDocumentInvalidException("node $of has a link longer than 2000 characters")
        }
        // The pattern allows only http, https and mailto, or diagram, document and wireframe
        // followed by digits. A javascript: or data: link does not match and is refused.
        if (!LINK.matches(said)) {
            throw DiagramDocumentInvalidException(
                "node $of links to $said, which is not a web address (http, https or mailto) nor another diagram, a document or a wireframe as diagram:<id>, document:<id> or wireframe:<id>",
            )
        }
        return said
    }

    // A colour as #rrggbb in lower case, or none when it was not given.
    private fun color(node: JsonNode, of: String): String? {
        val said = text(node)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (!COLOR.matches(said)) {
            throw DiagramDocumentInvalidException("node $of has colour $said, which is not #rrggbb")
        }
        // The pattern allows either case, so the colour is lowercased to store one spelling:
        // #A1B2C3 becomes #a1b2c3.
        return said.lowercase()
    }

    // One edge, same naming by position. Its id is checked against the edges already read. The
    // pair it connects is not checked here, because an edge may come before its nodes as well as
    // after them, so that is looked up in [checked] once every node is known.
    fun edge(node: JsonNode, at: Int, taken: Set<String>): DiagramLink {
        if (!node.isObject) throw DiagramDocumentInvalidException("edge ${at + 1} is not an object")
        val id = id(node, "edge ${at + 1}", taken)

        // from wins over source, and a blank from falls back to source. A blank source is kept as
        // an empty id and then refused in checked, because no node has it.
        val from = text(node.path("from"))?.trim()?.takeIf { it.isNotEmpty() }
            ?: text(node.path("source"))?.trim()
            ?: throw DiagramDocumentInvalidException("edge $id needs from, the id of the node it starts at")
        val to = text(node.path("to"))?.trim()?.takeIf { it.isNotEmpty() }
            ?: text(node.path("target"))?.trim()
            ?: throw DiagramDocumentInvalidException("edge $id needs to, the id of the node it ends at")

        // Unlike a node's kind, this one is not trimmed before lookup.
        val asked = text(node.path("kind"))
        val kind = if (asked == null) {
            DiagramEdgeKind.ARROW
        } else {
            DiagramEdgeKind.byKey(asked) ?: throw DiagramDocumentInvalidException(
                "edge $id has kind $asked, which is not one of ${DiagramEdgeKind.entries.joinToString(", ") { it.key }}",
            )
        }

        // A style can be named on its own, or it takes what its kind would have drawn.
        return DiagramLink(
            id = id,
            from = from,
            to = to,
            label = text(node.path("label"))?.trim()?.takeIf { it.isNotEmpty() },
            line = text(node.path("line"))?.let { said ->
                DiagramLineStyle.byKey(said) ?: throw DiagramDocumentInvalidException(
                    "edge $id has line $said, which is not one of ${DiagramLineStyle.entries.joinToString(", ") { it.key }}",
                )
            } ?: kind.line,
            routing = text(node.path("routing"))?.let { said ->
                DiagramRouting.byKey(said) ?: throw DiagramDocumentInvalidException(
                    "edge $id has routing $said, which is not one of ${DiagramRouting.entries.joinToString(", ") { it.key }}",
                )
            } ?: DiagramRouting.STRAIGHT,
            start = end(node, "start", id) ?: kind.start,
            end = end(node, "end", id) ?: kind.end,
            layer = text(node.path("layer"))?.trim()?.takeIf { it.isNotEmpty() },
            points = points(node.path("points"), id),
            labelAt = node.path("labelAt").let { if (it.isNumber && it.doubleValue() in 0.0..1.0) it.doubleValue() else null },
            color = color(node.path("color"), id),
            width = thickness(node.path("width"), "edge $id", "width"),
            fromSide = side(node, "fromSide", id),
            toSide = side(node, "toSide", id),
            fromAt = share(node, "fromAt", id).takeIf { side(node, "fromSide", id) != null },
            toAt = share(node, "toAt", id).takeIf { side(node, "toSide", id) != null },
        )
    }

    // A share of the way along one side, given between 0 and 1, as a number or a string of one; or
    // none. Anything else changed where the line lands, so it is said rather than dropped. It is
    // rounded to the one thousandth, and a share of exactly 0.5 is left out.
    private fun share(node: JsonNode, field: String, of: String): Double? {
        val value = node.path(field)
        if (value.isMissingNode || value.isNull) return null
        val fraction = when {
            value.isNumber -> value.doubleValue()
            value.isString -> value.stringValue()?.trim()?.toDoubleOrNull()
            else -> null
        }?.takeIf { it.isFinite() && it in 0.0..1.0 }
            ?: throw DiagramDocumentInvalidException(
                "edge $of has $field $value, which is not a share of its side from 0 to 1",
            )
        // Rounding to thousandths lets a share that differs from 0.5 only past the third place,
        // say 0.5004, come out as exactly 0.5 and be left out. 0.1234 is stored as 0.123.
        val rounded = Math.round(fraction * 1000) / 1000.0
        // A share of 0.5 is dropped, so a patch that sets fromAt or toAt to 0.5 stores none and
        // writes back nothing.
        return rounded.takeIf { it != 0.5 }
    }

    // A side an end leaves its node by, or none. One that is not a side is said rather than dropped.
    private fun side(node: JsonNode, field: String, of: String): DiagramSide? =
        text(node.path(field))?.let {
            DiagramSide.byKey(it) ?: throw DiagramDocumentInvalidException(
                "edge $of has $field $it, which is not one of ${DiagramSide.entries.joinToString(", ") { s -> s.key }}",
            )
        }

    // An edge's way between its ends, as [x, y] pairs or {x, y} objects, in pixels. Anything else
    // changed where the line is drawn, so it is said rather than dropped.
    private fun points(list: JsonNode, of: String): List<Pair<Int, Int>> {
        if (list.isMissingNode || list.isNull) return emptyList()
        if (!list.isArray) {
            throw DiagramDocumentInvalidException("edge $of has points that are not a list of [x, y] pairs")
        }
        // At most 64 bends per edge, checked before any point is read.
        if (list.size() > 64) throw DiagramDocumentInvalidException("edge $of has more than 64 points")
        return List(list.size()) { i ->
            val point = list[i]
            // An array that is not exactly two long is refused. An object is read through its x
            // and y fields, and if either is missing it is refused in pointCoordinate.
            if (!(point.isArray && point.size() == 2) && !point.isObject) {
                throw DiagramDocumentInvalidException("edge $of has point ${i + 1} that is not [x, y]")
            }
            val x = if (point.isArray && point.size() == 2) point[0] else point.path("x")
            val y = if (point.isArray && point.size() == 2) point[1] else point.path("y")
            pointCoordinate(of, i, x) to pointCoordinate(of, i, y)
        }
    }

    // One coordinate of a point: a number within 100000 pixels either way.
    private fun pointCoordinate(of: String, at: Int, value: JsonNode): Int {
        val coordinate = if (value.isNumber) value.doubleValue() else null
        // The NaN test is needed because NaN fails every comparison, so the bound alone would let
        // it through. Infinity is above the bound and refused by it.
        if (coordinate == null || coordinate.isNaN() || coordinate.absoluteValue > 100_000.0) {
            throw DiagramDocumentInvalidException("edge $of has point ${at + 1} that is not [x, y] in pixels")
        }
        return coordinate.roundToInt()
    }

    private fun end(node: JsonNode, field: String, of: String): DiagramEndStyle? =
        text(node.path(field))?.let {
            DiagramEndStyle.byKey(it) ?: throw DiagramDocumentInvalidException(
                "edge $of has $field $it, which is not one of ${DiagramEndStyle.entries.joinToString(", ") { s -> s.key }}",
            )
        }

    // The diagram's layers. Optional, because a diagram without any is the one nobody has layered.
    // A layer without a name is called by its place.
    fun layers(list: JsonNode): List<DiagramLayer> {
        if (!list.isArray) throw DiagramDocumentInvalidException("layers has to be a list")
        if (list.size() > MOST_LAYERS) {
            throw DiagramDocumentInvalidException("a diagram holds at most $MOST_LAYERS layers")
        }
        val taken = mutableSetOf<String>()
        return List(list.size()) { i ->
            val layer = list[i]
            if (!layer.isObject) throw DiagramDocumentInvalidException("layer ${i + 1} is not an object")
            // The id is added straight away, so a later layer with the same id is refused.
            val id = id(layer, "layer ${i + 1}", taken).also(taken::add)
            // The fallback name counts from 1, so the third layer without a name is "Layer 3".
            val name = text(layer.path("name"))?.trim()?.takeIf { it.isNotEmpty() } ?: "Layer ${i + 1}"
            if (name.length > 500) {
                throw DiagramDocumentInvalidException("layer $id has a name longer than 500 characters")
            }
            DiagramLayer(
                id = id,
                name = name,
                visible = layer.path("visible").let { if (it.isBoolean) it.booleanValue() else true },
                locked = layer.path("locked").let { if (it.isBoolean) it.booleanValue() else false },
            )
        }
    }

    /**
     * Refuses a drawing that names what it does not hold: a shape or an edge on a layer that is not
     * here, a shape sitting in a group that is not one, an edge that joins a node that is not, two
     * edges with one id, and a shape sitting in itself.
     */
    fun checked(drawing: DiagramDrawing): DiagramDrawing {
        val byId = drawing.nodes.associateBy { it.id }
        // effectiveLayers is used rather than layers, so a drawing with no stored layers can still
        // accept the layer ids it yields.
        val layers = drawing.effectiveLayers.map { it.id }.toSet()
        // Every layer by id and name, so the message says which one could have been meant.
        val known = drawing.effectiveLayers.joinToString(", ") { "${it.id} (${it.name})" }
        for (node in drawing.nodes) {
            val layer = node.layer ?: continue
            if (layer !in layers) {
                throw DiagramDocumentInvalidException("node ${node.id} is on layer $layer, which is not one of $known")
            }
        }
        for (edge in drawing.edges) {
            val layer = edge.layer ?: continue
            if (layer !in layers) {
                throw DiagramDocumentInvalidException("edge ${edge.id} is on layer $layer, which is not one of $known")
            }
        }
        val edges = mutableSetOf<String>()
        for (edge in drawing.edges) {
            if (!edges.add(edge.id)) throw DiagramDocumentInvalidException("two edges have the id ${edge.id}")
            if (edge.from !in byId) {
                throw DiagramDocumentInvalidException("edge ${edge.id} starts at ${edge.from}, which is not a node here")
            }
            if (edge.to !in byId) {
                throw DiagramDocumentInvalidException("edge ${edge.id} ends at ${edge.to}, which is not a node here")
            }
        }
        for (node in drawing.nodes) {
            val parent = node.parent ?: continue
            val group = byId[parent] ?: throw DiagramDocumentInvalidException(
                "node ${node.id} sits in $parent, which is not a node here",
            )
            if (group.kind != DiagramNodeKind.GROUP) {
                throw DiagramDocumentInvalidException("node ${node.id} sits in $parent, which is not a group")
            }
            // Going up from it through the parents, no path may come back to a node already passed.
            val seen = mutableSetOf(node.id)
            var up: String? = parent
            // Each step adds an id to seen, so the walk ends after at most as many steps as there
            // are nodes.
            while (up != null) {
                if (!seen.add(up)) throw DiagramDocumentInvalidException("group ${node.id} sits inside itself")
                up = byId[up]?.parent
            }
        }
        return drawing
    }

    // The id given, trimmed, or a new one none of the taken ids has.
    private fun id(node: JsonNode, what: String, taken: Set<String>): String {
        val id = text(node.path("id"))?.trim()?.takeIf { it.isNotEmpty() }
        if (id != null && id.length > 64) {
            throw DiagramDocumentInvalidException("$what has an id longer than 64 characters")
        }
        // A given id that is already taken is refused, never replaced with a fresh one.
        if (id != null && id in taken) throw DiagramDocumentInvalidException("two of them have the id $id")
        return id ?: fresh(taken)
    }

    // A whole number of pixels, given as a number or a string of one, within 100000 either way.
    private fun number(node: JsonNode, field: String, of: String, otherwise: Int): Int {
        val value = node.path(field)
        if (value.isMissingNode || value.isNull) return otherwise
        val read = when {
            value.isNumber -> value.doubleValue()
            value.isString -> value.stringValue()?.trim()?.toDoubleOrNull()
            else -> null
        }
        if (read == null || read.isNaN() || read.isInfinite()) {
            throw DiagramDocumentInvalidException("node $of has $field $value, which is not a number")
        }
        // The bound is checked before rounding, so 100000.4 is refused even though it would round
        // to 100000.
        if (read > 100_000.0 || read < -100_000.0) {
            throw DiagramDocumentInvalidException("node $of has $field $read, past 100000 pixels")
        }
        return read.roundToInt()
    }

    // A field as text: a string as it is, a number or a boolean as written, anything else none.
    private fun text(node: JsonNode): String? = when {
        node.isString -> node.stringValue()
        // A number or boolean becomes its text, so an id given as 7 is stored as "7", and a label
        // true as "true".
        node.isNumber || node.isBoolean -> node.asText()
        else -> null
    }

    // An "n" and eight hex digits, not one of the ids already in use.
    private fun fresh(existing: Set<String>): String {
        while (true) {
            // This takes eight hex digits of a random UUID, such as n3f9a0c12. It tries again
            // until the result is not in existing.
            val made = "n" + UUID.randomUUID().toString().replace("-", "").take(8)
            if (made !in existing) return made
        }
    }

    fun shown(layer: DiagramLayer): Map<String, Any> = mapOf(
        "id" to layer.id,
        "name" to layer.name,
        "visible" to layer.visible,
        "locked" to layer.locked,
    )

    fun shown(node: DiagramShape, notesUpTo: Int? = null): Map<String, Any> = buildMap {
        put("id", node.id)
        put("kind", node.kind.key)
        put("label", node.label)
        put("x", node.x)
        put("y", node.y)
        put("w", node.w)
        put("h", node.h)
        node.color?.let { put("color", it) }
        node.parent?.let { put("parent", it) }
        node.layer?.let { put("layer", it) }
        node.link?.let { put("link", it) }
        node.border?.let { put("border", it) }
        node.borderWidth?.let { put("borderWidth", it) }
        node.rotation?.let { put("rotation", it) }
        node.align?.let { put("align", it.key) }
        node.valign?.let { put("valign", it.key) }
        node.textSize?.let { put("textSize", it) }
        node.textFit?.let { put("textFit", it) }
        node.source?.let { put("source", it) }
        node.image?.let { put("image", it) }
        node.notes?.let {
            if (notesUpTo != null && it.length > notesUpTo) {
                // Notes longer than notesUpTo are cut, trailing space is trimmed and an ellipsis
                // is added. notesLength keeps the full length, so a reader can tell the notes were
                // cut. With notesUpTo 3, "abc def" becomes "abc…" with notesLength 7.
                put("notes", it.take(notesUpTo).trimEnd() + "…")
                put("notesLength", it.length)
            } else {
                put("notes", it)
            }
        }
    }

    fun shown(edge: DiagramLink): Map<String, Any> = buildMap {
        put("id", edge.id)
        put("from", edge.from)
        put("to", edge.to)
        put("kind", edge.kind.key)
        put("line", edge.line.key)
        put("start", edge.start.key)
        put("end", edge.end.key)
        put("routing", edge.routing.key)
        edge.label?.let { put("label", it) }
        edge.layer?.let { put("layer", it) }
        if (edge.points.isNotEmpty()) put("points", edge.points.map { listOf(it.first, it.second) })
        edge.labelAt?.let { put("labelAt", it) }
        edge.color?.let { put("color", it) }
        edge.width?.let { put("width", it) }
        edge.fromSide?.let { put("fromSide", it.key) }
        edge.toSide?.let { put("toSide", it.key) }
        edge.fromAt?.let { put("fromAt", it) }
        edge.toAt?.let { put("toAt", it) }
    }

    private companion object {
        // An edge's style fields, which a new kind resets unless the patch names them.
        val STYLED = listOf("line", "start", "end")

        // The fields that change where an edge runs, so a patch with any of them drops the old points.
        val ROUTED = listOf("routing", "from", "to", "source", "target", "fromSide", "toSide", "fromAt", "toAt")

        // The text sizes a node may have, in pixels.
        const val LEAST_TEXT = 6
        const val MOST_TEXT = 96

        // The widest border or line, in pixels.
        const val MOST_THICKNESS = 12

        val COLOR = Regex("^#[0-9a-fA-F]{6}$")

        // A picture's address on the web.
        val PICTURE_ADDRESS = Regex("^https?://[^\\s<>\"]+$", RegexOption.IGNORE_CASE)

        // Where a node's link may go: a web or mail address, or another diagram, document or
        // wireframe by its id.
        val LINK = Regex("^(?:(?:https?://|mailto:)[^\\s<>\"]+|(?:diagram|document|wireframe):\\d+)$", RegexOption.IGNORE_CASE)

        // The least width or height a node is stored with.
        const val MIN_SIZE = 8

        const val MOST_LAYERS = 50
    }
}
