/*
 * Signals that a grammar server address is not http or https, and carries that url in the message
 * and under the single "url" argument.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class GrammarServerInvalidException(
    val url: String,
) : RuntimeException("$url is not an http or https address of a LanguageTool server"), Refusal {
    override val arguments: Map<String, String>
        get() = mapOf("url" to url)
}
