/*
 * Connects the shared Clipboard interface to the host clipboard using only AWT, with no helper
 * process. available() reports false on a headless JVM or when the toolkit cannot supply the
 * system clipboard. read() tests flavors in a fixed order (image, then file list, then text), so
 * content offered in several forms comes back as the first match. write() decodes the picture
 * bytes and offers them as an image only. The clipboard is fetched anew on each access, so the
 * class holds no state.
 */
package io.telrarel.orknux.shell

import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * The JVM's own clipboard, through `java.awt`. It sees text, pictures, and file lists, with no helper
 * process, and hands a picture over directly as an image.
 */
class AwtClipboard : Clipboard, AvailableOrNot {

    override val name: String = "Java (AWT)"

    override fun available(): Boolean {
        // Only a real desktop has a clipboard to reach.
        if (GraphicsEnvironment.isHeadless()) return false
        // runCatching turns any failure in obtaining the system clipboard into false rather than
        // an exception.
        return runCatching { Toolkit.getDefaultToolkit().systemClipboard }.isSuccess
    }

    private val clipboard: java.awt.datatransfer.Clipboard
        get() = Toolkit.getDefaultToolkit().systemClipboard

    override fun read(): Clipped {
        // A failed getContents call yields Empty instead of propagating the error.
        val held = runCatching { clipboard.getContents(null) }.getOrNull() ?: return Clipped.Empty

        if (held.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            val image = held.getTransferData(DataFlavor.imageFlavor) as Image
            // An image that isn't already a BufferedImage is painted onto an ARGB canvas of the
            // same size, so ImageIO has something it can encode.
            val buffered = image as? BufferedImage
                ?: BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB)
                    .also { it.graphics.drawImage(image, 0, 0, null) }
            val out = ByteArrayOutputStream()
            // Whatever format the clipboard held, the result is always re-encoded as PNG.
            ImageIO.write(buffered, "png", out)
            return Clipped.Image(Picture(out.toByteArray(), "image/png"))
        }
        // File lists come back as paths, never bytes.
        if (held.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            val files = held.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
            return Clipped.Files(files.map { it.path })
        }
        if (held.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return Clipped.Text(held.getTransferData(DataFlavor.stringFlavor) as String)
        }
        return Clipped.Empty
    }

    override fun write(picture: Picture) {
        // ImageIO.read returns null when no installed reader handles the bytes, which becomes this
        // error.
        val image = ImageIO.read(ByteArrayInputStream(picture.bytes))
            ?: throw OrknuxException("Java cannot read that picture (${picture.contentType}).")
        clipboard.setContents(object : Transferable {
            override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor
            override fun getTransferData(flavor: DataFlavor): Any {
                if (flavor == DataFlavor.imageFlavor) return image
                throw UnsupportedFlavorException(flavor)
            }
        }, null)
    }
}
