// PLACEHOLDER until issue 15 merges
package io.telrarel.orknux.server.llm

/** One scratchpad of a session: text, or a file's bytes in Base64 when it has a content type. */
class SessionScratchpad(
    var content: String = "",
    var contentType: String? = null,
)
