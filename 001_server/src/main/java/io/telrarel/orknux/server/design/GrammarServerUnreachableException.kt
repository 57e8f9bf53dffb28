/*
 * Signals a LanguageTool server that did not answer, and keeps its url both in the message and
 * under the single "url" argument.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class GrammarServerUnreachableException(
    val url: String,
) : RuntimeException("The LanguageTool server at $url did not answer"), Refusal {
    override val arguments: Map<String, String>
        get() = mapOf("url" to url)
}
