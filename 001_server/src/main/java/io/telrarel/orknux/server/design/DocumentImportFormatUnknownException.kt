/*
 * Refuses an import whose file is none of the listed formats, and passes its filename as the
 * refusal's arguments.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class DocumentImportFormatUnknownException(val filename: String) :
    RuntimeException("A document is imported from PDF, Markdown, ODT, DOCX, HTML or text, " +
            "and $filename is none of them"), Refusal {
    override val arguments = mapOf("filename" to filename)
}
