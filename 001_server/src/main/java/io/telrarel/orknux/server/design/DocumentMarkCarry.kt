package io.telrarel.orknux.server.design

import com.github.difflib.DiffUtils
import com.github.difflib.patch.AbstractDelta
import java.util.IdentityHashMap
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * Carries the colours and highlights of the earlier blocks onto the same words
 * in the rewritten ones, lining the words up the way a diff does, and says in
 * prose which marks went with their words.
 */
internal class DocumentMarkCarry(
    private val mapper: ObjectMapper,

    private val mostCharacters: Int,
) {

    /** The new tree, and the marks the edit could not hand on, said in prose. */
    data class Carried(val blocks: List<ObjectNode>, val dropped: List<String>)

    /**
     * Hand the marks the earlier words held onto the same words in the new ones.
     *
     * A carried run with no letter or digit in it is not laid down.
     */
    fun carry(before: List<JsonNode>, after: List<ObjectNode>): Carried {
        val old = Flat.of(before)
        /**
         * With no mark of any kind in the old text there is nothing to carry, so the new blocks go
         * back as they came, without a copy.
         */
        if (Kind.entries.all { kind -> old.marks(kind).all { it == null } }) return Carried(after, emptyList())
        /**
         * The new blocks are copied first, so the caller's nodes are never changed; marks are laid
         * on the copies.
         */
        val blocks = after.map { it.deepCopy() }
        val flat = Flat.of(blocks)
        /**
         * One slot per new character for each kind, null where nothing is carried.
         */
        val added: Map<Kind, Array<ObjectNode?>> = Kind.entries.associateWith { arrayOfNulls(flat.text.length) }
        /*
         * Past `mostCharacters` on either side no diff is made: nothing is
         * carried, and only the marks the new text no longer holds anywhere
         * are said to be gone.
         */
        if (old.text.length > mostCharacters || flat.text.length > mostCharacters) {
            val dropped = mutableListOf<Pair<Int, String>>()
            Kind.entries.forEach { kind ->
                old.pieces(kind).filterNot { kind.kept(it, flat, null) }.forEach { piece -> carryDrop(dropped, old, kind, piece) }
            }
            return Carried(blocks, carrySaid(dropped))
        }
        val oldWords = words(old.text)
        val newWords = words(flat.text)
        /**
         * Deltas are walked in old order below; the walk assumes they do not overlap and that
         * source and target advance together.
         */
        val deltas = DiffUtils.diff(oldWords.map { it.text }, newWords.map { it.text }).deltas.sortedBy { it.source.position }

        /*
         * The new position of every earlier character a mark can still hold, or
         * -1, across the words kept and nothing between them.
         */
        val image = IntArray(old.text.length) { -1 }
        var oi = 0
        var ni = 0
        for (delta in deltas) {
            // The tokens before this delta are equal on both sides, so the gap is the same count
            // in old and new.
            carryEqual(oldWords, newWords, image, oi, ni, delta.source.position - oi)
            oi = delta.source.position + delta.source.size()
            ni = delta.target.position + delta.target.size()
        }
        /**
         * Tokens after the last delta are equal to the end of the old words.
         */
        carryEqual(oldWords, newWords, image, oi, ni, oldWords.size - oi)
        val stretches = stretches(deltas, oldWords, newWords, old.text, flat.text)

        val dropped = mutableListOf<Pair<Int, String>>()
        Kind.entries.forEach { kind ->
            val marks = old.marks(kind)
            val written = flat.marks(kind)
            val add = added.getValue(kind)
            val pieces = old.pieces(kind)
            /*
             * Kept is decided before anything is carried, against the marks the
             * new text was written with.
             */
            val kept = pieces.filter { kind.kept(it, flat, became(it, image, stretches)) }.toSet()
            pieces.forEach { piece ->
                if (piece !in kept) {
                    piece.positions.forEach { o ->
                        val n = image[o]
                        // Only characters the new text left unmarked of this kind take the old
                        // mark, so a mark written in the new text always wins over a carried one.
                        if (n >= 0 && written[n] == null) add[n] = marks[o]
                    }
                }
            }
            unworded(flat.text, add)
            /*
             * A piece neither kept nor carried anywhere is moved onto the stretch
             * its words were rewritten into, when it can be; otherwise it is
             * said to be dropped.
             */
            pieces.forEach { piece ->
                if (piece in kept) return@forEach
                // A piece that carried onto at least one character is handled; only wholly lost
                // pieces go on to be moved or said dropped.
                if (piece.positions.any { image[it] >= 0 && add[image[it]] != null }) return@forEach
                val moved = movedOnto(kind, piece, pieces, stretches, old, flat)
                if (moved == null) carryDrop(dropped, old, kind, piece) else moved.forEach { add[it] = marks[piece.positions.first()] }
            }
        }

        blocks.forEach { rebuild(it, flat.starts, added) }
        return Carried(blocks, carrySaid(dropped))
    }

    /**
     * Where the words a mark stood on reached: the new positions of its kept
     * characters, and every changed stretch its range overlaps.
     */
    private fun became(piece: Piece, image: IntArray, stretches: List<Stretch>): List<Int> {
        val from = piece.positions.first()
        val to = piece.positions.last()
        return piece.positions.map { image[it] }.filter { it >= 0 } +
            stretches.filter { !it.source.isEmpty() && it.source.first <= to && it.source.last >= from }.flatMap { it.target }
    }

    /**
     * The character ranges each delta replaced and became; deltas with only
     * whitespace between them are joined into one stretch.
     */
    private fun stretches(
        deltas: List<AbstractDelta<String>>,
        oldWords: List<Token>,
        newWords: List<Token>,
        oldText: String,
        newText: String,
    ): List<Stretch> {
        val out = mutableListOf<Stretch>()
        var lastSourceEnd = -1
        for (delta in deltas) {
            val sourceFrom = stretchesStart(oldWords, delta.source.position, oldText.length)
            val sourceTo = stretchesStart(oldWords, delta.source.position + delta.source.size(), oldText.length)
            val targetFrom = stretchesStart(newWords, delta.target.position, newText.length)
            val targetTo = stretchesStart(newWords, delta.target.position + delta.target.size(), newText.length)
            val previous = out.lastOrNull()
            // Joining needs only whitespace between the previous stretch's end and this start; the
            // target start takes the smaller of the two because an insertion can begin before the
            // previous target.
            if (previous != null && lastSourceEnd >= 0 && oldText.substring(lastSourceEnd, sourceFrom).isBlank()) {
                out[out.size - 1] = Stretch(
                    previous.source.first until sourceTo,
                    minOf(previous.target.first, targetFrom) until targetTo,
                )
            } else {
                out.add(Stretch(sourceFrom until sourceTo, targetFrom until targetTo))
            }
            lastSourceEnd = sourceTo
        }
        return out
    }

    /**
     * Where the token at a diff index begins in the text, or the text's length
     * past the last token.
     */
    private fun stretchesStart(tokens: List<Token>, at: Int, length: Int): Int =
        if (at < tokens.size) tokens[at].start else length

    /** A changed stretch: the old character range and the new one it became. */
    private class Stretch(val source: IntRange, val target: IntRange)

    /**
     * The new characters a lost piece moves onto, when it lies in exactly one
     * changed stretch and no other piece of its kind touches that stretch, or
     * null.
     */
    private fun movedOnto(
        kind: Kind,
        piece: Piece,
        all: List<Piece>,
        stretches: List<Stretch>,
        old: Flat,
        flat: Flat,
    ): List<Int>? {
        val from = piece.positions.first()
        val to = piece.positions.last()
        val stretch = stretches.filter { !it.source.isEmpty() && it.source.first <= to && it.source.last >= from }.singleOrNull() ?: return null
        /**
         * Another piece of the same kind inside the stretch makes the target ambiguous, so nothing
         * is moved.
         */
        if (all.any { other -> other !== piece && other.positions.any { it in stretch.source } }) return null
        /*
         * The old stretch may hold nothing but the piece's own characters and
         * whitespace.
         */
        val own = piece.positions.toSet()
        /**
         * A stretch holding other non-whitespace words would put the mark onto text it never
         * covered.
         */
        if (stretch.source.any { !old.text[it].isWhitespace() && it !in own }) return null
        val target = stretch.target.filter { !flat.text[it].isWhitespace() }
        if (target.isEmpty()) return null
        /**
         * The run spans from the first to the last non-whitespace target character, taking the
         * whitespace between them too.
         */
        val onto = (target.first()..target.last()).toList()
        val written = flat.marks(kind)
        /*
         * The whole run, or nothing: no separator in it and no mark of this
         * kind written there already.
         */
        return if (onto.any { flat.text[it] == SEPARATOR || written[it] != null }) null else onto
    }

    /**
     * A carried run over no letter or digit marks nothing anyone can read, so
     * it is cleared.
     */
    private fun unworded(text: String, added: Array<ObjectNode?>) {
        var at = 0
        while (at < added.size) {
            val mark = added[at]
            if (mark == null) {
                at++
                continue
            }
            var end = at
            // A run is one mark node by reference, so two neighbouring runs of the same colour
            // from different nodes are tested apart.
            while (end < added.size && added[end] === mark) end++
            if ((at until end).none { text[it].isLetterOrDigit() }) {
                for (i in at until end) added[i] = null
            }
            at = end
        }
    }

    /**
     * Saying it, and keeping where it was said: the first old position goes
     * with the prose so the list can be put in document order.
     */
    private fun carryDrop(dropped: MutableList<Pair<Int, String>>, old: Flat, kind: Kind, piece: Piece) {
        dropped.add(piece.positions.first() to removed(kind, old, piece))
    }

    /** The dropped marks said in the order they stood in the old text. */
    private fun carrySaid(dropped: List<Pair<Int, String>>): List<String> = dropped.sortedBy { it.first }.map { it.second }

    private fun removed(kind: Kind, old: Flat, piece: Piece): String {
        val words = piece.positions
            .map { old.text[it] }
            .joinToString("")
            .replace(SEPARATOR, ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
        // For example, a 75-character run keeps its first 60 characters, trailing space trimmed,
        // then an ellipsis.
        val said = if (words.length > QUOTED) words.take(QUOTED).trimEnd() + "…" else words
        return "${kind.named(piece.mark, said)} was removed with its words"
    }

    /** Maps every character of `count` equal tokens in the old text onto the same one in the new. */
    private fun carryEqual(oldWords: List<Token>, newWords: List<Token>, image: IntArray, oldFrom: Int, newFrom: Int, count: Int) {
        for (k in 0 until count) {
            val from = oldWords[oldFrom + k]
            val to = newWords[newFrom + k]
            // Equal tokens have equal text, so each character maps one to one; a token of 3
            // letters at old 10 and new 14 maps 10, 11, 12 to 14, 15, 16.
            for (c in from.text.indices) image[from.start + c] = to.start + c
        }
    }

    /**
     * Splits each text node into runs where the carried marks change, and adds
     * the carried marks to every run.
     */
    private fun rebuild(node: ObjectNode, starts: IdentityHashMap<JsonNode, Int>, added: Map<Kind, Array<ObjectNode?>>) {
        val content = node.path("content") as? ArrayNode ?: return
        val out = mapper.createArrayNode()
        for (at in 0 until content.size()) {
            val child = content.get(at) as? ObjectNode ?: continue
            val start = starts[child]
            // Only text nodes recorded by Flat.of are split; any other child is recursed into and
            // kept as it is.
            if (child.path("type").asText("") != "text" || start == null) {
                rebuild(child, starts, added)
                out.add(child)
                continue
            }
            val text = child.path("text").asText("")
            var runStart = 0
            for (end in 1..text.length) {
                val changed = end == text.length ||
                    added.values.any { it[start + end] !== it[start + runStart] }
                if (!changed) continue
                val piece = child.deepCopy()
                piece.put("text", text.substring(runStart, end))
                val adding = Kind.entries.mapNotNull { added.getValue(it)[start + runStart] }
                if (adding.isNotEmpty()) {
                    // An existing marks array is added to; the text node's own marks stay as
                    // written.
                    val marks = piece.path("marks") as? ArrayNode ?: piece.putArray("marks")
                    adding.forEach { marks.add(it.deepCopy()) }
                }
                out.add(piece)
                runStart = end
            }
        }
        node.set("content", out)
    }

    private fun words(text: String): List<Token> =
        TOKEN.findAll(text).map { Token(it.value, it.range.first) }.toList()

    private companion object {
        /** Laid down after every container node; no mark covers it. */
        const val SEPARATOR = '\u0000'

        /**
         * Words, runs of whitespace and single other characters, each a token
         * of its own.
         */
        val TOKEN = Regex("[\\p{L}\\p{N}_]+|\\s+|[^\\p{L}\\p{N}_\\s]")

        const val QUOTED = 60
    }

    private class Token(val text: String, val start: Int)

    /** One sort of mark, told the way the file stores it and let out as prose. */
    private enum class Kind(val type: String, val contiguous: Boolean) {

        COLOUR("textStyle", true) {

            // Colours compare case-blind, so "#FF0000" and "#ff0000" are the same mark.
            override fun keyOf(mark: JsonNode): String = "colour:" + mark.path("attrs").path("color").asText("").lowercase()

            override fun named(mark: ObjectNode, words: String): String =
                "colour ${mark.path("attrs").path("color").asText("")} on '$words'"

            override fun kept(piece: Piece, flat: Flat, became: List<Int>?): Boolean {
                val written = flat.marks(this)
                // With no positions given, any written colour with the same key anywhere keeps the
                // piece; with positions, any colour at all on them does.
                return if (became == null) written.any { it != null && keyOf(it) == piece.key } else became.any { written[it] != null }
            }
        },

        NOTE("note", false) {

            override fun keyOf(mark: JsonNode): String {
                val attrs = mark.path("attrs")
                // Without an id a note is known by its text.
                return attrs.path("id").asText("").ifEmpty { null }?.let { "id:$it" } ?: "note:" + attrs.path("note").asText("")
            }

            override fun named(mark: ObjectNode, words: String): String = "highlight '$words'"

            override fun kept(piece: Piece, flat: Flat, became: List<Int>?): Boolean {
                val id = piece.mark.path("attrs").path("id").asText("").ifEmpty { null }
                val note = piece.mark.path("attrs").path("note").asText("")
                // A note is kept if its id, or its text when it has no id, appears anywhere in the
                // new text; positions are not looked at.
                return flat.marks(this).any { mark ->
                    mark != null && if (id != null) mark.path("attrs").path("id").asText("") == id else mark.path("attrs").path("note").asText("") == note
                }
            }
        };

        /** What makes two marks of this kind the same mark. */
        abstract fun keyOf(mark: JsonNode): String

        abstract fun named(mark: ObjectNode, words: String): String

        /**
         * Whether the new text still holds the piece: at the positions it
         * became when those are given, and otherwise anywhere.
         */
        abstract fun kept(piece: Piece, flat: Flat, became: List<Int>?): Boolean
    }

    /** One mark's stretch of the text: its key, the first mark node, and the positions it covers. */
    private class Piece(val key: String, val mark: ObjectNode, val positions: List<Int>)

    /** The document flattened out: every character with the marks it carries. */
    private class Flat(
        val text: String,
        private val held: Map<Kind, Array<ObjectNode?>>,
        val starts: IdentityHashMap<JsonNode, Int>,
    ) {
        fun marks(kind: Kind): Array<ObjectNode?> = held.getValue(kind)

        /*
         * Positions grouped by mark key; for a contiguous kind each unbroken
         * run of one key is a piece of its own.
         */
        fun pieces(kind: Kind): List<Piece> {
            val marks = marks(kind)
            val found = mutableMapOf<String, MutableList<Int>>()
            val first = mutableMapOf<String, ObjectNode>()
            var runStart = 0
            for (at in marks.indices) {
                val mark = marks[at] ?: continue
                val key = kind.keyOf(mark)
                // Neighbours are compared by key, not by node, so adjoining text nodes with the
                // same colour form one run.
                val same = at != 0 && marks[at - 1]?.let { kind.keyOf(it) } == key
                if (!same) runStart = at
                // A contiguous kind keys each run by its start, so one colour used twice makes two
                // pieces; a note gathers every position under its key into one piece.
                val group = if (kind.contiguous) "$key@$runStart" else key
                found.getOrPut(group) { mutableListOf() }.add(at)
                first.putIfAbsent(group, mark)
            }
            // The piece takes the first mark node met in its group, which later stands for the
            // whole piece when carried or named.
            return found.map { (group, positions) -> Piece(kind.keyOf(first.getValue(group)), first.getValue(group), positions) }
        }

        companion object {
            fun of(blocks: List<JsonNode>): Flat {
                val text = StringBuilder()
                val held = Kind.entries.associateWith { mutableListOf<ObjectNode?>() }
                val starts = IdentityHashMap<JsonNode, Int>()
                blocks.forEach { walk(it, text, held, starts) }
                return Flat(text.toString(), held.mapValues { it.value.toTypedArray() }, starts)
            }

            private fun walk(node: JsonNode, text: StringBuilder, held: Map<Kind, MutableList<ObjectNode?>>, starts: IdentityHashMap<JsonNode, Int>) {
                when (node.path("type").asText("")) {
                    "text" -> {
                        val marks = node.path("marks")
                        // Only text nodes get a start, and only those are split again when
                        // rebuilt.
                        starts[node] = text.length
                        addMarks(text, held, node.path("text").asText(""), (0 until marks.size()).map { marks.get(it) })
                        return
                    }
                    // A link stands in the text as its name, unmarked.
                    "documentLink" -> {
                        addMarks(text, held, node.path("attrs").path("name").asText(""), emptyList())
                        return
                    }
                    // A break stands in the text as a newline, unmarked.
                    "hardBreak" -> {
                        addMarks(text, held, "\n", emptyList())
                        return
                    }
                }
                node.path("content").let { children ->
                    for (at in 0 until children.size()) walk(children.get(at), text, held, starts)
                }
                // Every container ends with an unmarked separator, so a mark
                // stops where the node did.
                addMarks(text, held, SEPARATOR.toString(), emptyList())
            }

            private fun addMarks(text: StringBuilder, held: Map<Kind, MutableList<ObjectNode?>>, chars: String, marks: List<JsonNode>) {
                text.append(chars)
                held.forEach { (kind, list) ->
                    val mark = marks.firstOrNull { it.path("type").asText("") == kind.type } as? ObjectNode
                    // Every character gets an entry in every kind, even null, so all arrays match
                    // the text length.
                    repeat(chars.length) { list.add(mark) }
                }
            }
        }
    }
}
