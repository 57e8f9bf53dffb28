package io.telrarel.orknux.server.embedded

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FontStyle
import com.openhtmltopdf.outputdevice.helper.ExternalResourceControlPriority
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.jsoup.Jsoup
import org.jsoup.helper.W3CDom
import org.springframework.stereotype.Component

/**
 * Lays an HTML page out as a PDF, for reports delivered as one. A picture the page names is
 * asked of the caller by its `src` and put in as a data URI; one it does not hold is left out, and
 * nothing else is loaded. The DejaVu fonts, where the jar carries them, cover what it writes.
 */
@Component
class PdfWriter {

    /** What laying out came to. */
    sealed interface Written {
        class Made(val pdf: ByteArray) : Written
        class Refused(val reason: String) : Written
    }

    fun fromHtml(html: String, title: String, pictures: (String) -> PageBlocks.Picture?): Written {
        val page = Jsoup.parse(html)
        page.title(title)
        page.head().appendElement("style").text(STYLE)
        // Pictures are inlined before layout; an img whose src the caller does not hold is removed
        // rather than left as a broken address.
        page.select("img[src]").forEach { img ->
            val picture = pictures(img.attr("src"))
            if (picture == null) img.remove()
            else img.attr("src", "data:${picture.contentType ?: "image/png"};base64," + Base64.getEncoder().encodeToString(picture.bytes))
        }
        return runCatching {
            val out = ByteArrayOutputStream()
            val builder = PdfRendererBuilder()
                .useFastMode()
                .useExternalResourceAccessControl({ uri, _ -> uri.startsWith("data:", ignoreCase = true) }, ExternalResourceControlPriority.RUN_BEFORE_RESOLVING_URI)
            for ((file, style) in FONTS) {
                // A font file missing from the classpath is skipped, and the text then falls back
                // to the generic sans-serif in STYLE.
                if (javaClass.getResource(FONT_PATH + file) == null) continue
                // The weight is taken from the file name: 700 for the Bold files and 400 for the
                // others.
                builder.useFont({ javaClass.getResourceAsStream(FONT_PATH + file) }, SANS, if ("Bold" in file) 700 else 400, style, true)
            }
            builder.withW3cDocument(W3CDom().fromJsoup(page), null).toStream(out).run()
            Written.Made(out.toByteArray())
        }.getOrElse { Written.Refused(it.message ?: it.toString()) }
    }

    private companion object {
        const val SANS = "DejaVu Sans"
        const val FONT_PATH = "/net/sf/jasperreports/fonts/dejavu/"
        val FONTS = listOf(
            "DejaVuSans.ttf" to FontStyle.NORMAL,
            "DejaVuSans-Bold.ttf" to FontStyle.NORMAL,
            "DejaVuSans-Oblique.ttf" to FontStyle.ITALIC,
            "DejaVuSans-BoldOblique.ttf" to FontStyle.ITALIC,
        )
        const val STYLE = "body { font-family: '$SANS', sans-serif; font-size: 11pt; } img { max-width: 100%; } " +
            "table { border-collapse: collapse; } td, th { border: 1px solid #999; padding: 2pt 4pt; }"
    }
}
