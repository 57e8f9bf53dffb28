package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A data view's source is neither a GitHub file's address nor a Jira issue key.
 */
class DiagramSourceInvalidException(val source: String) :
    RuntimeException("$source is neither a GitHub file's address nor a Jira issue key"), Refusal {

    /**
     * The source is given back under the name "source", so whatever shows the refusal can name the
     * rejected value.
     */
    override val arguments: Map<String, String> get() = mapOf("source" to source)
}
