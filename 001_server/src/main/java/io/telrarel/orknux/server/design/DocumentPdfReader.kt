/*
 * Turns a PDF's bytes into a document tree of headings, paragraphs, lists, tables and images,
 * judged from type size, weight, position and drawn shapes. read drives the work: it gathers each
 * page's printed lines through a text stripper, measures the body size and usual line gap over all
 * pages, then walks each page's lines and tables from top to bottom, grouping lines into Words
 * blocks kept as parts. blocksOf turns those parts into nodes, sending runs of marked blocks to
 * listsOf and single blocks through saidBlock and blockOf. Tables come from Tabula; spanned,
 * pruned, plainlyTabular and headed decide their shape, acceptance and header row, with thresholds
 * read from the tuning values.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.image.PDImage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode
import technology.tabula.Cell
import technology.tabula.ObjectExtractor
import technology.tabula.Page
import technology.tabula.RectangularTextContainer
import technology.tabula.Table
import technology.tabula.TextElement
import technology.tabula.extractors.BasicExtractionAlgorithm
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm
import java.awt.geom.GeneralPath
import java.awt.geom.Point2D
import java.io.ByteArrayOutputStream
import java.io.StringWriter
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.max

/**
 * Reads a PDF into document content by its layout.
 *
 * A line set notably larger than the body text is a heading, the larger the set the higher its level;
 * consecutive lines belong to one paragraph until the type size or weight changes or a wide vertical gap
 * opens; a line opening with a bullet, a number or a drawn dot begins a list item; ruled grids, and runs of
 * lines split into columns, become tables behind tunable guards; an embedded picture becomes an image kept
 * through the given callback.
 */
class DocumentPdfReader(mapper: ObjectMapper, private val tuning: Tuning = Tuning.DEFAULTS) {

    /**
     * Every node the reader emits, from a text run to the finished document, is built through this
     * one factory.
     */
    private val nodes = DocumentNodes(mapper)

    /**
     * keep receives each image as PNG bytes with a suggested name and returns the id to reference,
     * or null to leave the image out. The PDF is closed when reading ends, also when it fails.
     */
    fun read(bytes: ByteArray, keep: (ByteArray, name: String) -> String?): ObjectNode =
        Loader.loadPDF(bytes).use { pdf ->
            val perPage = (1..pdf.numberOfPages).map { linesOf(pdf, it) }
            val lines = perPage.flatten()
            // Both measures are taken over every page at once, so each page is judged against the
            // same body size and line gap.
            val body = bodySize(lines)
            val spacing = lineSpacing(lines, body)
            // Heading sizes, largest first; a sized heading's level is its place here plus one.
            // With body 11 the cutoff is 12.65, so rounded sizes 24, 18 and 14 give levels 1, 2
            // and 3.
            val sizes = lines.map { round(it.size) }
                .filter { it >= body * HEADING_RATIO }.distinct().sortedDescending()

            val parts = mutableListOf<Part>()
            // The block being gathered; it can stay open past a page end, because breaks never
            // breaks between pages.
            var words: Words? = null
            // Closes the open block into a part, dropping it if it has no lines; words is null
            // afterwards.
            val flush = { words?.let { if (it.lines.isNotEmpty()) parts.add(Said(it)); words = null } }
            val extractor = ObjectExtractor(pdf)
            perPage.forEachIndexed { index, pageLines ->
                val page = index + 1
                // A page whose drawing fails to parse offers no drawn bullets, and reading carries
                // on.
                val drawnDots = runCatching { dotsOn(pdf, page) }.getOrDefault(emptyList())
                // Items arrive ordered by top, with tables in place of the lines they took.
                for (item in withTables(extractor, page, pageLines)) {
                    if (item is Found) {
                        flush()
                        parts.add(Placed(item.table))
                        continue
                    }
                    val line = (item as Printed).line
                    val current = words
                    // A first line, a change of size or weight, or a wide gap starts a fresh
                    // block.
                    val broken = current == null || breaks(current.lines.last(), line, body, spacing)
                    val marker = markerOf(line, drawnDots, body)
                    if (marker != null) {
                        // A marked line that directly continues an unmarked, unbroken, non-heading
                        // paragraph is flagged joinable, so it folds back into that paragraph if
                        // its run is later judged not to be a list.
                        val carry =
                            current != null && !broken && current.marker == null && !headsArticle(current.lines, body)
                        flush()
                        words = Words(mutableListOf(line), marker, carry)
                    } else {
                        val level = current?.marker
                        // Inside a list item, an unbroken line starting left of the item's text by
                        // more than ALIGNED leaves the item; it opens a block marked continues,
                        // which ends the list run in blocksOf and may rejoin the paragraph before
                        // it.
                        if (current != null && !broken && level != null && left(line) < level.textX - ALIGNED) {
                            flush()
                            words = Words(mutableListOf(line), continues = true)
                        } else {
                            // Otherwise the line joins the open block, or starts one after a
                            // break.
                            if (current != null && broken) flush()
                            val open = words ?: Words(mutableListOf()).also { words = it }
                            open.lines.add(line)
                        }
                    }
                }
                // At a page end a heading, or a block whose last line ends in a full stop or
                // colon, is closed; any other block runs on into the next page, so a sentence
                // split by the page joins up.
                words?.lines?.lastOrNull()?.let {
                    if (headsArticle(words!!.lines, body) || it.text.trimEnd().endsWith('.') ||
                        it.text.trimEnd().endsWith(':')
                    ) flush()
                }
                // Images are placed after all of the page's text and tables, not at their drawn
                // position; a page without resources adds none.
                val resources = pdf.getPage(index).resources ?: return@forEachIndexed
                for (name in resources.xObjectNames) {
                    // Only image objects count; other objects, and any that fail to load, are
                    // skipped.
                    val picture = runCatching { resources.getXObject(name) }.getOrNull() as? PDImageXObject ?: continue
                    // An image that can't be written as PNG is skipped without closing the open
                    // text block.
                    val png = runCatching {
                        ByteArrayOutputStream().also { ImageIO.write(picture.image, "png", it) }.toByteArray()
                    }.getOrNull() ?: continue
                    flush()
                    // The name is "page-" with the page number and the image's resource name; the
                    // text block is closed even when keep returns null.
                    keep(png, "page-$page-${name.name}")?.let { id -> parts.add(Placed(nodes.image(id, null))) }
                }
            }
            flush()
            nodes.doc(blocksOf(parts, body, sizes))
        }

    /**
     * Walks the parts in order. current is the paragraph a later joinable or continuing block may
     * extend; images, tables and real lists reset it, so text never joins across them.
     */
    private fun blocksOf(parts: List<Part>, body: Float, sizes: List<Float>): MutableList<ObjectNode> {
        val blocks = mutableListOf<ObjectNode>()
        var current: Words? = null
        var index = 0
        while (index < parts.size) {
            val part = parts[index]
            val item = (part as? Said)?.words
            if (item?.marker == null) {
                when (part) {
                    is Placed -> { blocks.add(part.node); current = null }
                    is Said -> current = saidBlock(current, blocks, part.words, body, sizes)
                }
                index++
                continue
            }
            // A marked block starts a run that takes the following blocks while they are marked,
            // or are unmarked lines still indented under the last marker; a table or image, a
            // continues block, a heading or a line left of the last item's text ends it.
            val run = mutableListOf(item)
            var count = index + 1
            while (count < parts.size) {
                val next = (parts[count] as? Said)?.words ?: break
                if (next.marker == null) {
                    val level = run.last { it.marker != null }.marker!!
                    val articleEnds = next.continues || headsArticle(next.lines, body) ||
                        left(next.lines.first()) < level.textX - ALIGNED
                    if (articleEnds) break
                }
                run.add(next)
                count++
            }
            val items = run.filter { it.marker != null }
            // A run is a list when it has enough items, or any item has a drawn bullet or wraps
            // onto a second line; with a least of 3, two one-line items "1. Yes" and "2. No" fall
            // back to paragraphs.
            val plainly = items.size >= tuning.get(Tunable.DOCUMENT_IMPORT_LIST_ITEMS_LEAST) ||
                items.any { it.marker!!.drawn || it.lines.size > 1 }
            if (plainly) {
                blocks.addAll(listsOf(run))
                current = null
            } else {
                // Fallback: each block is replayed as text, and joinable ones fold into the
                // paragraph before them.
                for (words in run) current = saidBlock(current, blocks, words, body, sizes)
            }
            index = count
        }
        return blocks
    }

    /**
     * Either extends current and rebuilds the last node in place, or appends a new node.
     * Rebuilding relies on current's node being the last block, which holds because every other
     * addition resets current. Returns the block later text may extend, or null after a heading.
     */
    private fun saidBlock(
        current: Words?,
        blocks: MutableList<ObjectNode>,
        words: Words,
        body: Float,
        sizes: List<Float>,
    ): Words? {
        if (current != null && (words.joinable || words.continues)) {
            current.lines.addAll(words.lines)
            blocks[blocks.lastIndex] = blockOf(current.lines, body, sizes)
            return current
        }
        // A copy of the lines, so extending this block later leaves the source Words as it was.
        val article = Words(words.lines.toMutableList())
        blocks.add(blockOf(article.lines, body, sizes))
        return if (!headsArticle(article.lines, body)) article else null
    }

    /**
     * Builds nested lists from one run with a stack of open levels, one per text indent. Items
     * whose text starts at 20, 40 and 20 points give an outer list whose first item holds a
     * one-item inner list, followed by a second outer item.
     */
    private fun listsOf(run: List<Words>): List<ObjectNode> {
        // textX identifies the level; each entry of items holds one item's children, paragraphs
        // and nested lists.
        class Level(val textX: Float, val ordered: Boolean, val start: Int) {
            val items = mutableListOf<MutableList<ObjectNode>>()
        }

        val blocks = mutableListOf<ObjectNode>()
        val open = ArrayDeque<Level>()

        // Pops the deepest level into a list node and hangs it under its parent's last item, or at
        // top level when no parent is open.
        fun closeList() {
            val level = open.removeLast()
            val list = nodes.list(level.ordered, level.items.map { nodes.listItem(it) }, level.start)
            val parent = open.lastOrNull()
            if (parent != null) parent.items.last().add(list) else blocks.add(list)
        }

        for (item in run) {
            val marker = item.marker
            // The run starts with a marked item, so a level is open here. A continuation line
            // closes deeper levels it sits left of, keeping the outermost, then becomes another
            // paragraph of the current item.
            if (marker == null) {
                val at = left(item.lines.first())
                while (open.size > 1 && open.last().textX > at + ALIGNED) {
                    closeList()
                }
                val text = joined(item.lines)
                open.last().items.last().add(
                    nodes.paragraph(listOf(nodes.text(text, emptyList())))
                )
                continue
            }
            // A marker left of the deepest level's text closes that level, and any other it sits
            // left of.
            while (open.isNotEmpty() && marker.textX < open.last().textX - ALIGNED) {
                closeList()
            }
            val samePlace = open.lastOrNull()?.takeIf { abs(it.textX - marker.textX) <= ALIGNED }
            // Switching between ordered and bulleted at the same indent starts a separate list.
            if (samePlace != null && samePlace.ordered != marker.ordered) closeList()
            // A new level opens when none sits at this indent; it starts at this item's number, so
            // a list opening with "3." starts at 3.
            if (open.isEmpty() || abs(open.last().textX - marker.textX) > ALIGNED) {
                open.addLast(Level(marker.textX, marker.ordered, marker.number))
            }
            // The first line's text is replaced by the text after the sign, so the sign is not
            // repeated.
            val text = joined(listOf(item.lines.first().copy(text = marker.body)) + item.lines.drop(1))
            open.last().items.add(mutableListOf(nodes.paragraph(listOf(nodes.text(text, emptyList())))))
        }
        while (open.isNotEmpty()) closeList()
        return blocks
    }

    /**
     * Decides whether a line opens a list item, from a small filled shape just left of its text or
     * from a leading sign matched by ITEM. Empty and heading-sized lines never do.
     */
    private fun markerOf(line: Line, dots: List<Dot>, body: Float): Marker? {
        if (line.pieces.isEmpty() || line.size >= body * HEADING_RATIO) return null
        val opening = line.pieces.flatMap { it.letters }
        val textLeft = opening.minOf { it.first }
        val center = (line.top + line.bottom) / 2
        // A dot counts when its right edge ends at or before the text start, within EDGE and no
        // more than two type sizes away, it spans the line's vertical middle, and it is at most
        // DOT_LARGEST of the size each way: a 7-point box within 20 points at 10 pt.
        val drawn = dots.any { dot ->
            dot.right <= textLeft + EDGE && textLeft - dot.right <= line.size * 2 &&
                center >= dot.top - EDGE && center <= dot.bottom + EDGE &&
                dot.width <= line.size * DOT_LARGEST && dot.height <= line.size * DOT_LARGEST
        }
        // With a drawn bullet the whole line is the item's text, since the sign is not a
        // character.
        if (drawn) return Marker(false, 1, textLeft, line.text, true)
        val matched = ITEM.find(line.text) ?: return null
        val sign = matched.groupValues[1]
        // The sign's visible characters are the line's first letters, so the next letter marks
        // where the item text starts: for "12. Apples" mark is 3 and textX is the left of "A". A
        // line too short for that is no item.
        val mark = sign.count { !it.isWhitespace() }
        val textX = opening.getOrNull(mark)?.first ?: return null
        // The match takes the spaces after the sign, so after begins at the first word.
        val after = line.text.substring(matched.range.last + 1)
        // "(iv)" becomes "iv" and "12." becomes "12".
        val target = sign.trim('(', ')', '.')
        return if (sign in BULLETS) Marker(false, 1, textX, after, false)
        else Marker(true, numberOf(target), textX, after, false)
    }

    /**
     * Reads an ordered sign as a number: digits as they stand, a single letter other than i by
     * alphabet position ("c" is 3, "v" is 22), anything else as a lowercase Roman numeral.
     */
    private fun numberOf(sign: String): Int {
        sign.toIntOrNull()?.let { return it }
        val letters = sign.lowercase()
        if (letters.length == 1 && letters != "i") return letters[0] - 'a' + 1
        var total = 0
        var above = 0
        // Right to left, a value below the largest seen so far subtracts: "xiv" reads v (5), i
        // (-1), x (+10), giving 14. A non-Roman letter gives 1.
        for (character in letters.reversed()) {
            val value = ROMAN[character] ?: return 1
            total += if (value < above) -value else value
            above = max(above, value)
        }
        return total.coerceAtLeast(1)
    }

    /**
     * Replays the page's drawing operators and records the box of each filled path, in the same
     * top-down coordinates as the text lines; markerOf applies the size limits.
     */
    private fun dotsOn(pdf: PDDocument, page: Int): List<Dot> {
        val target = pdf.getPage(page - 1)
        val crop = target.cropBox
        val found = mutableListOf<Dot>()
        object : PDFGraphicsStreamEngine(target) {
            // The path being built; each fill, stroke or end clears it, so each box covers one
            // painted path.
            private val path = GeneralPath()

            // Rectangles join the path as closed four-cornered shapes, so filled squares used as
            // bullets are caught.
            override fun appendRectangle(p0: Point2D, p1: Point2D, p2: Point2D, p3: Point2D) {
                path.moveTo(p0.x, p0.y)
                path.lineTo(p1.x, p1.y)
                path.lineTo(p2.x, p2.y)
                path.lineTo(p3.x, p3.y)
                path.closePath()
            }

            // Images, clips and shadings add nothing to the path.
            override fun drawImage(pdImage: PDImage) = Unit
            override fun clip(windingRule: Int) = Unit
            override fun moveTo(x: Float, y: Float) = path.moveTo(x, y)
            override fun lineTo(x: Float, y: Float) = path.lineTo(x, y)
            override fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) =
                path.curveTo(x1, y1, x2, y2, x3, y3)
            // An empty path reports the origin rather than null.
            override fun getCurrentPoint(): Point2D = path.currentPoint ?: Point2D.Float()
            override fun closePath() = path.closePath()
            // Stroked outlines are discarded; only filled shapes become dots.
            override fun strokePath() = path.reset()
            override fun shadingFill(shadingName: COSName) = Unit
            override fun endPath() = path.reset()
            override fun fillAndStrokePath(windingRule: Int) = fillPath(windingRule)

            // A filled shape, turned from page space into top-down page coordinates.
            override fun fillPath(windingRule: Int) {
                // PDF space grows upward, so subtracting maxY from the crop box's upper edge gives
                // the top and minY the bottom; x is shifted by the crop box's left edge.
                val box = path.bounds2D
                path.reset()
                found.add(
                    Dot(
                        (crop.upperRightY - box.maxY).toFloat(),
                        (box.minX - crop.lowerLeftX).toFloat(),
                        (crop.upperRightY - box.minY).toFloat(),
                        (box.maxX - crop.lowerLeftX).toFloat(),
                    ),
                )
            }
        }.processPage(target)
        return found
    }

    /**
     * A box in points from the crop box's top-left corner, with top above bottom.
     */
    internal data class Dot(val top: Float, val left: Float, val bottom: Float, val right: Float) {
        val width get() = right - left
        val height get() = bottom - top
    }

    /**
     * The left edge of a line's first word; a line without pieces reads as 0.
     */
    private fun left(line: Line): Float = line.pieces.minOfOrNull { it.left } ?: 0f

    /**
     * Runs PDFBox's text stripper over one page in position order and turns each printed line into
     * a Line with its text, extent, smallest type size, weight and word pieces. The written output
     * is thrown away; only the callbacks matter.
     */
    private fun linesOf(pdf: PDDocument, page: Int): List<Line> {
        val lines = mutableListOf<Line>()
        val stripper = object : PDFTextStripper() {
            private val pendingText = StringBuilder()
            private val pendingGlyphs = mutableListOf<TextPosition>()
            private val pendingPieces = mutableListOf<Piece>()

            // Words of one printed line arrive one at a time; they are gathered until the line ends.
            override fun writeString(text: String?, elements: List<TextPosition>) {
                if (elements.isEmpty()) return
                pendingText.append(text.orEmpty())
                pendingGlyphs.addAll(elements)
                pendingPieces.addAll(pieces(elements))
            }

            override fun writeWordSeparator() {
                // A separator is kept only once a word is pending, so a line never starts with a
                // blank.
                if (pendingGlyphs.isNotEmpty()) pendingText.append(wordSeparator)
                super.writeWordSeparator()
            }

            override fun writeLineSeparator() {
                flushLine()
                super.writeLineSeparator()
            }

            // An article end also ends the line, so no line runs into the next article.
            override fun endArticle() {
                flushLine()
                super.endArticle()
            }

            private fun flushLine() {
                val elements = pendingGlyphs.toList()
                val said = pendingText.toString()
                val found = pendingPieces.toList()
                // The buffers are reset before any check, so a line that is dropped leaves nothing
                // behind.
                pendingText.setLength(0)
                pendingGlyphs.clear()
                pendingPieces.clear()
                if (elements.isEmpty()) return
                val letters = elements.filter { !it.unicode.isNullOrBlank() }
                // The smallest letter size stands for the line, so one larger symbol does not
                // inflate it; a line of blank glyphs only adds no Line.
                val size = letters.minOfOrNull { hint(it) } ?: return
                // Top is the highest glyph top, y less height, and bottom the lowest baseline; y
                // grows downward here.
                val top = elements.minOf { (it.y - it.height).toDouble() }.toFloat()
                val bottom = elements.maxOf { it.y.toDouble() }.toFloat()
                // A line is bold only if every non-blank letter is set in a bold font.
                lines.add(Line(said, page, top, bottom, size, letters.all { boldFont(it.font) }, found))
            }

            // Prefers the point size, then the vertical scale, then three quarters of the glyph
            // height when both are zero or less.
            private fun hint(glyph: TextPosition): Float =
                glyph.fontSizeInPt.takeIf { it > 0f } ?: glyph.yScale.takeIf { it > 0f }
                    ?: (glyph.height * 0.75f)

            /** Splits the glyphs into words at blanks, each letter kept with its horizontal extent. */
            private fun pieces(of: List<TextPosition>): List<Piece> {
                val pieces = mutableListOf<Piece>()
                val text = StringBuilder()
                val letters = mutableListOf<Pair<Float, Float>>()
                fun close() {
                    if (letters.isNotEmpty()) {
                        pieces.add(Piece(text.toString(), letters.minOf { it.first }, letters.maxOf { it.second }, letters.toList()))
                    }
                    text.setLength(0)
                    letters.clear()
                }
                for (glyph in of) {
                    val unicode = glyph.unicode.orEmpty()
                    // Each blank glyph closes the current piece, so runs of blanks make no empty
                    // pieces.
                    if (unicode.isBlank()) {
                        close()
                        continue
                    }
                    text.append(unicode)
                    letters.add(glyph.x to glyph.x + glyph.width)
                }
                close()
                return pieces
            }
        }
        // Position order gives lines from top to bottom, which the gap measures and breaks depend
        // on.
        stripper.sortByPosition = true
        stripper.startPage = page
        stripper.endPage = page
        stripper.writeText(pdf, StringWriter())
        return lines
    }

    /**
     * Returns the page's lines and the tables found among them, merged by top. Ruled grids are
     * taken first and lines over them lose the covered words; remaining runs of column-split lines
     * are tried as unruled tables, and lines a table claims leave the text.
     */
    private fun withTables(extractor: ObjectExtractor, page: Int, lines: List<Line>): List<Item> {
        if (lines.isEmpty()) return emptyList()
        // A page Tabula can't read is all text.
        val area = runCatching { extractor.extract(page) }.getOrNull()
            ?: return lines.map { Printed(it) }
        val ruled = runCatching { SpreadsheetExtractionAlgorithm().extract(area) }.getOrDefault(emptyList())
            .mapNotNull { table -> tableOf(table, ruling = true, page = area)?.let { node -> node to table } }
        val tables = ruled.map { Found(it.first, it.second.top) }.toMutableList()
        val ruledAt = ruled.map { Area(it.second.top, it.second.left, it.second.bottom, it.second.right) }

        // Lines wholly inside a ruled table vanish; lines partly inside keep their outside words.
        val untabled = lines.mapNotNull { outside(it, ruledAt) }
        val claimed = mutableSetOf<Line>()
        for (run in gappedRuns(untabled, ruledAt)) {
            val runAt = Area(
                run.minOf { it.top } - EDGE,
                run.flatMap { it.pieces }.minOf { it.left } - EDGE,
                run.maxOf { it.bottom } + EDGE,
                run.flatMap { it.pieces }.maxOf { it.right } + EDGE,
            )
            // Only the run's own region, padded by EDGE, goes to the column-based extractor, and
            // only its first table is used; a failed or refused run stays as text.
            val block = runCatching {
                BasicExtractionAlgorithm()
                    .extract(area.getArea(runAt.top, runAt.left, runAt.bottom, runAt.right)).firstOrNull()
            }.getOrNull() ?: continue
            val node = tableOf(block, ruling = false, page = area) ?: continue
            tables.add(Found(node, runAt.top))
            claimed.addAll(run)
        }
        // Sorting by top puts each table where its first row stood among the lines.
        return (untabled.filter { it !in claimed }.map { Printed(it) as Item } + tables).sortedBy { it.top }
    }

    /**
     * Tests each word's center against every table area. Returns the line unchanged, null when
     * every word falls inside, or a copy with only the outside words joined by single spaces,
     * keeping the whole line's position and size.
     */
    private fun outside(line: Line, tables: List<Area>): Line? {
        if (tables.isEmpty()) return line
        val middle = (line.top + line.bottom) / 2
        val words = line.pieces.filter { piece ->
            tables.none { it.holds((piece.left + piece.right) / 2, middle) }
        }
        return when {
            words.size == line.pieces.size -> line
            words.isEmpty() -> null
            else -> line.copy(text = words.joinToString(" ") { it.text }, pieces = words)
        }
    }

    /**
     * Groups consecutive lines that each show a column gap into runs. The gap is a percent of the
     * line's type size: at 250 percent and 10 pt, letters 25 points apart split columns. A line
     * without such a gap, or a ruled table between two lines, ends the run; runs under the least
     * row count are dropped.
     */
    private fun gappedRuns(lines: List<Line>, tables: List<Area>): List<List<Line>> {
        val gap = tuning.get(Tunable.DOCUMENT_IMPORT_TABLE_COLUMN_GAP_PERCENT) / 100f
        val runs = mutableListOf<List<Line>>()
        var run = mutableListOf<Line>()
        fun flush() {
            if (run.isNotEmpty()) runs.add(run)
            run = mutableListOf()
        }
        for (line in lines) {
            val last = run.lastOrNull()
            val separated = last != null && tables.any { it.top >= last.bottom && it.bottom <= line.top }
            // Letters of all words are sorted by left edge, so the gap is measured between
            // neighbours on the line, whichever pieces they came from.
            val columned = line.pieces.flatMap { it.letters }.sortedBy { it.first }
                .zipWithNext().any { (a, b) -> b.first - a.second >= line.size * gap }
            if (!columned || separated) flush()
            if (columned) run.add(line)
        }
        flush()
        return runs.filter { it.size >= tuning.get(Tunable.DOCUMENT_IMPORT_TABLE_ROWS_LEAST) }
    }

    /**
     * A rectangle in top-down page points; holds accepts points up to EDGE outside its sides.
     */
    private data class Area(val top: Float, val left: Float, val bottom: Float, val right: Float) {
        fun holds(x: Float, y: Float): Boolean =
            x >= left - EDGE && x <= right + EDGE && y >= top - EDGE && y <= bottom + EDGE
    }

    /**
     * Builds a table node or returns null when the grid fails the guards. Cells become spots,
     * unneeded lanes are pruned, holes become empty cells, and only unruled grids must pass
     * plainlyTabular. The first row becomes a header when headed says so.
     */
    private fun tableOf(table: Table, ruling: Boolean, page: Page): ObjectNode? {
        val spots = pruned(
            if (ruling) spanned(table)
            else table.rows.flatMapIndexed { row, cells -> cells.mapIndexed { column, cell -> Spot(cell, row, column) } }
        )
        if (spots.isEmpty()) return null
        // Size comes from the farthest span end after pruning.
        val rowCount = spots.maxOf { it.row + it.rows }
        val colCount = spots.maxOf { it.column + it.columns }
        if (rowCount < tuning.get(Tunable.DOCUMENT_IMPORT_TABLE_ROWS_LEAST)) return null
        if (colCount < tuning.get(Tunable.DOCUMENT_IMPORT_TABLE_COLUMNS_LEAST)) return null
        // occupant maps each square to the spot covering it, so uncovered squares can be found.
        val occupant = Array(rowCount) { arrayOfNulls<Spot>(colCount) }
        for (spot in spots) for (r in spot.row until spot.row + spot.rows)
            for (c in spot.column until spot.column + spot.columns) occupant[r][c] = spot
        // Uncovered squares get empty spots, so every row spans the full width.
        val cells = spots + (0 until rowCount).flatMap { r ->
            (0 until colCount).filter { occupant[r][it] == null }.map { Spot(null, r, it) }
        }
        // sheet keeps a cell only where its span begins; covered squares are null, so a row
        // holding a merged cell never counts as full.
        val sheet = (0 until rowCount).map { r ->
            (0 until colCount).map { c -> occupant[r][c]?.takeIf { it.row == r && it.column == c }?.cell }
        }
        if (!ruling && !plainlyTabular(sheet)) return null

        val byRow = cells.groupBy { it.row }
        val texts = byRow.toSortedMap().values.map { row -> row.mapNotNull { it.cell } }
        val headed = headed(texts, ruling, page)
        // Each row's cells go left to right, carrying their column and row spans; only row 0 can
        // be a header.
        val rowNodes = (0 until rowCount).map { r ->
            (byRow[r] ?: emptyList()).sortedBy { it.column }.map { spot ->
                val text = spot.cell?.let { cellText(it) }.orEmpty()
                val inlines = if (text.isEmpty()) emptyList() else listOf(nodes.text(text, emptyList()))
                nodes.cell(headed && r == 0, listOf(nodes.paragraph(inlines)), spot.columns, spot.rows)
            }
        }
        return nodes.table(rowNodes)
    }

    /**
     * The first row is a header when it is mostly bold over a mostly plain body, or its letters
     * average at least three quarters of a point larger. For unruled tables, a rule under the
     * first row across the whole text width, with none under any later row except the last, also
     * counts. No letters in head or body means no header.
     */
    private fun headed(texts: List<List<RectangularTextContainer<*>?>>, ruling: Boolean, page: Page): Boolean {
        val head = texts.first().filterNotNull().flatMap { letters(it) }
        val body = texts.drop(1).flatten().filterNotNull().flatMap { letters(it) }
        if (head.isEmpty() || body.isEmpty()) return false
        val weight = { of: List<TextElement> -> of.count { boldFont(it.font) }.toFloat() / of.size }
        if (weight(head) > 0.5f && weight(body) <= 0.5f) return true
        if (head.map { it.fontSize }.average() - body.map { it.fontSize }.average() >= 0.75) return true
        if (ruling) return false

        val cells = texts.map { row -> row.filterNotNull().filter { cellText(it).isNotEmpty() } }
        val everything = cells.flatten()
        val left = everything.minOf { it.left }
        val right = everything.maxOf { it.right }
        // True when a horizontal rule lies between the bottom of row at and the top of the next
        // row, within EDGE, and reaches across all worded cells; a row without worded cells gives
        // false.
        fun under(at: Int): Boolean {
            val above = cells[at].maxOfOrNull { it.bottom } ?: return false
            val below = cells[at + 1].minOfOrNull { it.top } ?: return false
            return page.horizontalRulings.any { line ->
                line.position in (above - EDGE)..(below + EDGE) &&
                    line.left <= left + EDGE && line.right >= right - EDGE
            }
        }
        if (!under(0)) return false
        return (1 until cells.size - 1).none { under(it) }
    }

    /**
     * Collapses the rows and columns that no worded cell needs on its own, so empty lanes and spans wider
     * than their words drop out, and renumbers the remaining spots around the gaps.
     */
    private fun pruned(spots: List<Spot>): List<Spot> {
        if (spots.isEmpty()) return spots
        // Only cells with text hold a lane open; blank cells never do.
        val worded = spots.associateWith { spot -> spot.cell?.let { cellText(it).isNotEmpty() } ?: false }
        // Walks lanes in order and drops one when every worded spot crossing it still spans
        // another kept lane, counting lanes already dropped. A lane no worded spot crosses is
        // dropped. A worded cell across columns 0 to 2, alone, loses columns 0 and 1 and keeps 2.
        fun keep(count: Int, from: (Spot) -> Int, span: (Spot) -> Int): BooleanArray {
            val kept = BooleanArray(count) { true }
            fun left(spot: Spot): Int = (from(spot) until from(spot) + span(spot)).count { kept[it] }
            for (at in 0 until count) {
                val holding = spots.filter { worded[it] == true && from(it) <= at && at < from(it) + span(it) }
                if (holding.all { left(it) > 1 }) kept[at] = false
            }
            return kept
        }
        // moved counts the kept lanes before a spot's start, giving its new index; spanning counts
        // the kept lanes inside its span, giving its new span.
        fun moved(kept: BooleanArray, from: Int): Int = (0 until from).count { kept[it] }
        fun spanning(kept: BooleanArray, from: Int, span: Int): Int = (from until from + span).count { kept[it] }

        val rows = keep(spots.maxOf { it.row + it.rows }, { it.row }, { it.rows })
        val columns = keep(spots.maxOf { it.column + it.columns }, { it.column }, { it.columns })
        return spots.mapNotNull { spot ->
            val r = spanning(rows, spot.row, spot.rows)
            val c = spanning(columns, spot.column, spot.columns)
            // A spot left with no kept row or no kept column, such as a blank cell in a dropped
            // lane, is removed.
            if (r != 0 && c != 0) {
                spot.copy(row = moved(rows, spot.row), column = moved(columns, spot.column), rows = r, columns = c)
            } else {
                null
            }
        }
    }

    /**
     * Whether an unruled grid is plainly a table: its rows are mostly full or its columns line up, its
     * cells stay short, and its first column is not made of list markers alone.
     */
    private fun plainlyTabular(cells: List<List<RectangularTextContainer<*>?>>): Boolean {
        // A row counts as full only when every square holds a cell with text.
        val filled = cells.count { row -> row.all { it != null && cellText(it).isNotEmpty() } }
        // Below the percent, alignment is required: at 50 percent and 6 rows, at least 3 must be
        // full.
        if (filled * 100 < cells.size * tuning.get(Tunable.DOCUMENT_IMPORT_TABLE_ROWS_FULL_PERCENT)) {
            // A partly filled grid still passes when its columns line up.
            if (!aligned(cells)) return false
        }
        val words = cells.flatten().mapNotNull { it?.let(::cellText) }.filter { it.isNotEmpty() }
        // The average length of a worded cell must stay within the limit; with a limit of 20, four
        // cells holding 100 characters together are refused.
        if (words.sumOf { it.length.toLong() } > words.size.toLong() * tuning.get(Tunable.DOCUMENT_IMPORT_TABLE_CELL_CHARACTERS)) return false
        // A first column made only of signs such as "•" or "2." reads as a list set in columns; a
        // first column with no words at all is refused too, since all holds on an empty list.
        return !cells.mapNotNull { row -> row.firstOrNull()?.let(::cellText) }
            .filter { it.isNotEmpty() }
            .all { LIST_MARKER.matches(it) }
    }

    /**
     * Every row needs at least two worded cells, and every column at least two worded cells whose
     * left edges, right edges or centers all lie within ALIGNED of each other.
     */
    private fun aligned(cells: List<List<RectangularTextContainer<*>?>>): Boolean {
        val columns = cells.maxOf { it.size }
        fun worded(cell: RectangularTextContainer<*>?): Boolean = cell != null && cellText(cell).isNotEmpty()
        return cells.all { row -> row.count { worded(it) } >= 2 } &&
            (0 until columns).all { column ->
                fun together(of: List<Float>): Boolean = of.max() - of.min() <= ALIGNED
                val held = cells.mapNotNull { row ->
                    row.getOrNull(column)?.takeIf { worded(it) }
                }
                held.size >= 2 && (
                    together(held.map { it.left }) ||
                        together(held.map { it.right }) ||
                        together(held.map { (it.left + it.right) / 2 })
                    )
            }
    }

    /**
     * A cell placed on the grid: row and column of its top-left square, rows and columns its span.
     * A null cell is an empty square.
     */
    internal data class Spot(
        val cell: RectangularTextContainer<*>?,
        val row: Int,
        val column: Int,
        val rows: Int = 1,
        val columns: Int = 1,
    )

    /**
     * Merged cells arrive as one cell whose extent names their span, its ends matched against the lattice
     * of the table's distinct edges. Cells spanning no lattice step are dropped.
     */
    private fun spanned(table: Table): List<Spot> {
        /**
         * Each cell is taken once even if it is listed more than once.
         */
        val all = table.rows.flatten().filterIsInstance<Cell>().distinct()
        if (all.isEmpty()) return emptyList()
        /**
         * Sorted edges closer than EDGE to the previous kept edge merge into it: 10, 10.8 and 50
         * give 10 and 50.
         */
        fun lattice(values: List<Float>): List<Float> = values.sorted().fold(mutableListOf<Float>()) { out, value ->
            if (out.isEmpty() || value - out.last() > EDGE) out.add(value)
            out
        }
        val columns = lattice(all.flatMap { listOf(it.left, it.right) })
        val rows = lattice(all.flatMap { listOf(it.top, it.bottom) })
        /**
         * Maps an edge to its nearest lattice position; a span is the number of steps between a
         * cell's two ends, and a cell spanning none is dropped.
         */
        fun at(edges: List<Float>, value: Float): Int =
            edges.indices.minBy { abs(edges[it] - value) }
        return all.mapNotNull { cell ->
            val column = at(columns, cell.left)
            val row = at(rows, cell.top)
            val width = at(columns, cell.right) - column
            val height = at(rows, cell.bottom) - row
            if (width < 1 || height < 1) null else Spot(cell, row, column, height, width)
        }
    }

    /**
     * The cell's text lines joined with hyphen repair, each whitespace run collapsed to one space
     * and the ends trimmed.
     */
    private fun cellText(cell: RectangularTextContainer<*>): String =
        SPACES.replace(joined(cell.getText(true).split('\r').map { Line(it, 0, 0f, 0f, 0f, false) }), " ").trim()

    /** The non-blank letters a cell holds, however deeply they are nested. */
    private fun letters(cell: RectangularTextContainer<*>): List<TextElement> =
        cell.textElements.flatMap { element ->
            when (element) {
                is TextElement -> listOf(element)
                is RectangularTextContainer<*> -> letters(element)
                else -> emptyList()
            }
        }.filter { it.text.isNullOrBlank().not() }

    /** One printed line with its position, type size, weight and the word pieces it is made of. */
    internal data class Line(
        val text: String,
        val page: Int,
        val top: Float,
        val bottom: Float,
        val size: Float,
        val bold: Boolean,
        val pieces: List<Piece> = emptyList(),
    )

    /**
     * One word: its text, its left and right edges, and the left and right of each letter in
     * order.
     */
    internal data class Piece(val text: String, val left: Float, val right: Float, val letters: List<Pair<Float, Float>>)

    /**
     * A page change never breaks here; read's page-end check decides that. A size change of
     * SIZE_STEP or more, or a weight change, breaks; otherwise the gap must exceed GAP_RATIO times
     * the spacing plus next's excess over body. With spacing 3, body 11 and next at 14, that is
     * 4.8 + 3 = 7.8 points.
     */
    private fun breaks(last: Line, next: Line, body: Float, spacing: Float): Boolean {
        if (next.page != last.page) return false
        val changed = abs(next.size - last.size) >= SIZE_STEP || next.bold != last.bold
        if (changed) return true
        val gap = next.top - last.bottom
        return gap > spacing * GAP_RATIO + (next.size - body).coerceAtLeast(0f)
    }

    /**
     * Whether a line set reads as a heading: set notably larger than the body text, or entirely bold, short
     * and not ending in a full stop.
     */
    private fun headsArticle(lines: List<Line>, body: Float): Boolean {
        // Only the first line's size is checked, against the unrounded body threshold.
        val size = lines.first().size
        val joined = lines.joinToString(" ") { it.text }
        return size >= body * HEADING_RATIO ||
            (lines.all { it.bold } && joined.length <= SHORT_HEADING && !joined.trimEnd().endsWith('.'))
    }

    /**
     * Emits a paragraph, or a heading whose level is its rounded size's place in sizes plus one; a
     * bold heading at body size ranks below every sized one. With sizes 24, 18, 14, an 18 pt line
     * is level 2 and a bold body line level 4; deeper levels become 6.
     */
    private fun blockOf(lines: List<Line>, body: Float, sizes: List<Float>): ObjectNode {
        val text = joined(lines)
        if (!headsArticle(lines, body)) {
            return nodes.paragraph(listOf(nodes.text(text, emptyList())))
        }
        val size = round(lines.first().size)
        val level = if (size >= body * HEADING_RATIO) sizes.indexOf(size) + 1 else sizes.size + 1
        return nodes.heading(level.coerceIn(1, 6), listOf(nodes.text(text, emptyList())))
    }

    /**
     * Trims lines, drops empty ones and joins with single spaces, except that a line ending in a
     * hyphen before a lowercase start is joined without it: "exam-" and "ple" give "example".
     */
    private fun joined(lines: List<Line>): String =
        lines.map { it.text.trim() }.filter { it.isNotEmpty() }
            .fold(StringBuilder()) { out, line ->
                when {
                    out.isEmpty() -> out.append(line)
                    out.endsWith("-") && line.firstOrNull()?.isLowerCase() == true -> {
                        out.setLength(out.length - 1)
                        out.append(line)
                    }
                    else -> out.append(' ').append(line)
                }
            }.toString()

    /**
     * The rounded size carrying the most characters, so running text outweighs more numerous short
     * lines; DEFAULT_BODY when there are no lines.
     */
    private fun bodySize(lines: List<Line>): Float =
        lines.groupBy { round(it.size) }.maxByOrNull { (_, group) -> group.sumOf { it.text.length } }?.key
            ?: DEFAULT_BODY

    /**
     * The usual gap between consecutive body-size lines on one page, taken as the median gap, or a share of
     * the body size when there are none.
     */
    private fun lineSpacing(lines: List<Line>, body: Float): Float {
        // Pairs on one page, both at body size, where the next starts below the last with up to
        // one point of overlap, which counts as zero. The entry at half the count is taken, the
        // upper middle when the count is even.
        val gaps = lines.zipWithNext()
            .filter { (a, b) -> a.page == b.page && round(a.size) == body && round(b.size) == body && b.top > a.bottom - 1f }
            .map { (a, b) -> (b.top - a.bottom).coerceAtLeast(0f) }
            .sorted()
        return gaps.takeIf { it.isNotEmpty() }?.let { it[it.size / 2] } ?: body * 0.3f
    }

    /**
     * Bold by a name containing bold, black or heavy in any case, or by a declared weight of 600
     * or more; no font means not bold.
     */
    internal fun boldFont(font: PDFont?): Boolean {
        font ?: return false
        val name = font.name.orEmpty().lowercase()
        return "bold" in name || "black" in name || "heavy" in name ||
            (font.fontDescriptor?.fontWeight ?: 0f) >= 600f
    }

    /**
     * Rounds to the nearest half point: 11.3 gives 11.5 and 11.2 gives 11.0.
     */
    internal fun round(size: Float): Float = Math.round(size * 2) / 2f

    /** A list item's opening: its kind and number, where its text starts, and the text after the sign. */
    private data class Marker(val ordered: Boolean, val number: Int, val textX: Float, val body: String, val drawn: Boolean)

    /** Consecutive lines gathered into one block, with the list marker that opened them, if any. */
    private class Words(
        val lines: MutableList<Line>,
        val marker: Marker? = null,
        val joinable: Boolean = false,
        val continues: Boolean = false,
    )

    /**
     * What withTables returns: a line or a table, each with the top used to order them.
     */
    internal sealed interface Item { val top: Float }

    private data class Printed(val line: Line) : Item {
        override val top get() = line.top
    }

    private data class Found(val table: ObjectNode, override val top: Float) : Item

    /**
     * What read gathers for blocksOf: a block of text, or a finished table or image node.
     */
    private sealed interface Part

    private data class Said(val words: Words) : Part

    private data class Placed(val node: ObjectNode) : Part

    private companion object {
        /** How much larger than the body text a line must be set to read as a heading. */
        const val HEADING_RATIO = 1.15f
        /** How far the type size must change between two lines to break the block. */
        const val SIZE_STEP = 0.75f
        /** The multiple of the usual line gap a gap must exceed to end one block and begin the next one. */
        const val GAP_RATIO = 1.6f
        /** The longest a bold line set can run and still read as a heading rather than a paragraph. */
        const val SHORT_HEADING = 120
        /** The body size assumed when the document has no lines. */
        const val DEFAULT_BODY = 11f

        /** Tolerance, in points, for edges and positions meant to coincide. */
        const val EDGE = 1.5f

        /** Tolerance, in points, for text lined up at one indent or column. */
        const val ALIGNED = 2.5f

        /** The largest a drawn bullet may be, as a share of the line's type size. */
        const val DOT_LARGEST = 0.7f

        const val DOT_POINTS = 12f

        val SPACES = Regex("\\s+")

        /**
         * Signs that open an unordered item; ITEM's bullet alternatives and markerOf's bullet
         * check both use this set.
         */
        val BULLETS = setOf(
            "•", "◦", "▪", "▫", "‣", "∙", "·", "○", "●", "■", "□", "*", "–", "—", "-",
            "\uf0b7", "\uf0a7", "\uf076", "\uf0d8",
        )

        /**
         * Matches a cell holding nothing but a list sign, used to refuse column-set lists as
         * tables.
         */
        val LIST_MARKER = Regex("^([•◦▪▫‣∙·○●■□*–—-]|\\(?[0-9]{1,3}[.)]|\\(?[a-zA-Z][.)]|\\(?[ivxlcIVXLC]{1,5}[.)])$")

        /**
         * A leading bullet, a number of up to three digits, a single letter or up to five Roman
         * letters, each closed by a dot or parenthesis, then whitespace and more text; a sign
         * alone on its line is no item.
         */
        val ITEM = Regex("^\\s*(${BULLETS.joinToString("|") { Regex.escape(it) }}|\\(?[0-9]{1,3}[.)]|\\(?[a-zA-Z][.)]|\\(?[ivxlcIVXLC]{1,5}[.)])\\s+(?=\\S)")

        /**
         * Values of the only Roman letters numberOf accepts.
         */
        val ROMAN = mapOf('i' to 1, 'v' to 5, 'x' to 10, 'l' to 50, 'c' to 100)
    }
}
