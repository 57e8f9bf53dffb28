package io.telrarel.orknux.server.embedded

/**
 * What a laid-out page is built from besides its words: the pictures a page names, handed to the
 * [PdfWriter] by the caller that holds them.
 */
object PageBlocks {
    /** A picture's bytes and what kind of picture they are. */
    class Picture(val bytes: ByteArray, val contentType: String?)
}
