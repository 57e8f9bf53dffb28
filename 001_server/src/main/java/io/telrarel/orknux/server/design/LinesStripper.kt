package io.telrarel.orknux.server.design

import kotlin.math.abs

import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/** Groups glyphs into lines on one PDF page — [text][PDFTextStripper] already knows how to read the writing order, we only keep each line's size, weight and place. */
internal class LinesStripper(private val lines: MutableList<DocumentPdfReader.Line>, private val page: Int, private val reader: DocumentPdfReader) : PDFTextStripper() {
    override fun writeString(text: String, textPositions: List<TextPosition>) {
        // only glyphs that carry visible text count
        val letters = textPositions.filter { !it.unicode.isNullOrBlank() }
        if (text.isBlank() || letters.isEmpty()) return
        // The line's size is the most common rounded glyph size, so one larger letter does not
        // change it.
        val size = letters.groupingBy { reader.round(it.fontSizeInPt) }.eachCount().maxBy { it.value }.key
        // A line is bold when most of its glyphs are.
        val bold = letters.count { reader.boldFont(it.font) } * 2 > letters.size
        // Y grows down the page here, so top is the smallest baseline less glyph height.
        val top = letters.minOf { it.yDirAdj - it.heightDir }
        val bottom = letters.maxOf { it.yDirAdj }
        val spans = letters.map { it.xDirAdj to it.xDirAdj + it.widthDirAdj }
        val piece = DocumentPdfReader.Piece(text.trim(), spans.minOf { it.first }, spans.maxOf { it.second }, spans)
        val previous = lines.lastOrNull()
        // A piece whose baseline is within one point of the last line on the same page joins it;
        // the joined line keeps the larger size and the first piece's boldness and top.
        if (previous != null && previous.page == page && abs(previous.bottom - bottom) < 1f)
            lines[lines.lastIndex] = previous.copy(text = previous.text + " " + text.trim(), size = maxOf(previous.size, size), pieces = previous.pieces + piece)
        else
            lines.add(DocumentPdfReader.Line(text.trim(), page, top, bottom, size, bold, listOf(piece)))
    }
}
