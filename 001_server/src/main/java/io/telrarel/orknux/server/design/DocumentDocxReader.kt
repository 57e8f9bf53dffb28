package io.telrarel.orknux.server.design

import java.io.ByteArrayInputStream
import java.util.Locale
import org.apache.poi.xwpf.usermodel.IBodyElement
import org.apache.poi.xwpf.usermodel.UnderlinePatterns
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFRun
import org.apache.poi.xwpf.usermodel.XWPFSDT
import org.apache.poi.xwpf.usermodel.XWPFTable
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * Reads a `.docx` file into the document tree: Word styles become semantic nodes, direct run
 * formatting becomes marks, numbering becomes the matching list kind. Only paragraphs, tables and
 * block-level content controls are read; every other body element is dropped.
 *
 * [keep] receives each embedded image's bytes and original file name and returns the URL it was
 * saved under (or null when it could not be), which is what an image node's `src` ends up holding.
 */
class DocumentDocxReader(mapper: ObjectMapper) {
  private val nodes = DocumentNodes(mapper)

  fun read(bytes: ByteArray, keep: (ByteArray, String) -> String?): ObjectNode =
    XWPFDocument(ByteArrayInputStream(bytes)).use { docx ->
      val walker = Walker(docx, keep)
      nodes.doc(walker.blocks(docx.bodyElements))
    }

  private inner class Walker(private val docx: XWPFDocument, private val keep: (ByteArray, String) -> String?) {
    fun blocks(elements: List<IBodyElement>): List<ObjectNode> {
      val out = mutableListOf<ObjectNode>()
      val open = mutableListOf<Open>()
      for (element in elements) {
        when (element) {
          is XWPFParagraph -> {
            val numbered = element.numID != null
            // An unnumbered paragraph ends every open list before its own blocks are added.
            if (!numbered) blocksClose(open, out, 0)
            if (element.isPageBreak) out += nodes.node("pageBreak")
            val t = paragraph(element)
            if (numbered) {
              // A numbered paragraph with no level counts as level 0. The level is kept within
              // 0..8, so at most nine lists are nested.
              val level = (element.numIlvl?.toInt() ?: 0).coerceIn(0, 8)
              // Formats other than "bullet" and "none" count as ordered. A missing format counts
              // as unordered.
              val ordered = element.numFmt?.lowercase()?.let { it != "bullet" && it != "none" } ?: false
              // Closes every list deeper than this paragraph's level. A paragraph at level 0 after
              // a level-2 item therefore closes levels 2 and 1.
              blocksClose(open, out, level + 1)
              // A level whose kind changed is a different list: close it and open a new one.
              if (open.size == level + 1 && open.last().ordered != ordered) blocksClose(open, out, level)
              // Opens every missing level down to this one, each with this paragraph's kind.
              // Jumping from no list straight to level 2 opens three lists, which are linked
              // through empty items when they close.
              while (open.size < level + 1) open += Open(ordered)
              open.last().items += nodes.listItem(t.blocks)
            } else {
              out += t.blocks
            }
            // A page break inside a run ends the lists and is written after the paragraph's
            // content. A paragraph-level page break is written before the content instead.
            if (t.breaksPage) {
              blocksClose(open, out, 0)
              out += nodes.node("pageBreak")
            }
          }
          is XWPFTable -> {
            blocksClose(open, out, 0)
            table(element)?.let { out += it }
          }
          // A block-level content control: keep its text, drop the control.
          is XWPFSDT -> {
            blocksClose(open, out, 0)
            element.content?.text?.takeIf { it.isNotBlank() }?.let {
              out += nodes.paragraph(listOf(nodes.text(it, emptyList())))
            }
          }
        }
      }
      // Lists still open at the end of the element sequence are flushed here. Without this, a
      // trailing list would be lost.
      blocksClose(open, out, 0)
      return out
    }

    private fun paragraph(paragraph: XWPFParagraph): Read {
      val flow = nodes.Flow()
      var breaks = false
      val pictures = mutableListOf<ObjectNode>()
      for (run in paragraph.runs) {
        val marks = marks(run)
        val said = run.text() ?: ""
        // Newlines in run text become line breaks and tabs become spaces. Every line, including an
        // empty one, still goes through the flow.
        said.split('\n').forEachIndexed { index, line ->
          if (index > 0) flow.lineBreak()
          flow.words(line.replace('\t', ' '), marks)
        }
        if (run.ctr.brList.any { it.isSetType && it.type == STBrType.PAGE }) breaks = true
        for (picture in run.embeddedPictures) {
          // A picture without data is skipped, and so is one that [keep] could not save, so no
          // image node ever has an empty src.
          val data = picture.pictureData ?: continue
          val url = keep(data.data, data.fileName) ?: continue
          pictures += nodes.image(url, picture.description?.takeIf { it.isNotBlank() })
        }
      }
      val words = flow.done()
      val level = headingLevel(paragraph)
      val result =
        when {
          level != null -> {
            // The inline content of the first paragraph, with its marks, becomes the heading's content.
            val inline = words.firstOrNull()?.path("content")?.let { content ->
              (0 until content.size()).map { content[it] as ObjectNode }
            } ?: emptyList()
            listOf(nodes.heading(level, inline)) + words.drop(1)
          }
          // A paragraph in a code style becomes one code block of its plain text.
          isCode(paragraph) -> listOf(nodes.code(paragraph.text))
          else -> words
        }
      // Images always follow the paragraph's text blocks, whatever their position among the runs.
      return Read(result + pictures, breaks)
    }

    /** The marks a run carries, in the editor's vocabulary and only the ones it can store. */
    private fun marks(run: XWPFRun): List<ImportMark> {
      val out = mutableListOf<ImportMark>()
      if (run.isBold) out += ImportMark("bold")
      if (run.isItalic) out += ImportMark("italic")
      if (run.underline != UnderlinePatterns.NONE) out += ImportMark("underline")
      if (run.isStrikeThrough || run.isDoubleStrikeThrough) out += ImportMark("strike")
      // The match is a case-insensitive substring test, so "Ubuntu Mono" matches "Mono".
      if (run.fontFamily?.let { family -> MONOSPACE.any { family.contains(it, true) } } == true) out += ImportMark("code")
      if (run is XWPFHyperlinkRun) run.getHyperlink(docx)?.url?.takeIf { it.isNotBlank() }?.let { out += ImportMark("link", it) }
      return out
    }

    private fun headingLevel(paragraph: XWPFParagraph): Int? {
      val style = paragraph.style ?: return null
      // The style's display name is used when the style table has one. Otherwise the raw style id
      // is matched.
      val name = docx.styles?.getStyle(style)?.name ?: style
      // The regex accepts only digits 1–9. A digit above 6 is clamped, so "Heading 9" becomes
      // level 6.
      HEADING.find(name)?.let { return it.groupValues[1].toInt().coerceIn(1, 6) }
      // Word's title style is the top heading, its subtitle style the next one.
      return when (name.lowercase().replace(" ", "")) {
        "title" -> 1
        "subtitle" -> 2
        else -> null
      }
    }

    private fun isCode(paragraph: XWPFParagraph): Boolean {
      val style = paragraph.style ?: return false
      val name = (docx.styles?.getStyle(style)?.name ?: style).lowercase()
      // Matching is by substring, so any style name containing "code" counts, for example
      // "Barcode".
      return name.contains("code") || name.contains("source text") || name == "html preformatted"
    }

    private fun table(table: XWPFTable): ObjectNode? {
      val rows =
        table.rows.mapIndexed { at, row ->
          row.tableCells.map { cell ->
            val span = cell.ctTc?.tcPr?.gridSpan?.`val`?.toInt() ?: 1
            // Only the first row can be a header, and only when Word repeats it.
            nodes.cell(at == 0 && row.isRepeatHeader, blocks(cell.bodyElements), span)
          }
        }
      return nodes.table(rows)
    }

    // --- Lists ---------------------------------------------------------------------------

    /** One open list per depth actually in use, with depth addressed by index. */
    private inner class Open(val ordered: Boolean, val items: MutableList<ObjectNode> = mutableListOf())

    private fun blocksClose(open: MutableList<Open>, out: MutableList<ObjectNode>, to: Int) {
      while (open.size > to) {
        val list = open.removeAt(open.size - 1)
        val made = nodes.list(list.ordered, list.items)
        val parent = open.lastOrNull()
        // Nests the finished list inside the last item of the list one level up. When a deeper
        // level opens before any item exists at the parent level, an empty item is created to hold
        // it.
        if (parent == null) out += made else (parent.items.lastOrNull() ?: nodes.listItem(emptyList()).also { parent.items += it }).get("content").let { (it as ArrayNode).add(made) }
      }
    }

    private inner class Read(val blocks: List<ObjectNode>, val breaksPage: Boolean)
  }

  private companion object {
    val HEADING = Regex("^heading\\s*([1-9])$", RegexOption.IGNORE_CASE)
    val MONOSPACE = listOf("Courier", "Consolas", "Mono", "Menlo", "Monaco")
  }
}
