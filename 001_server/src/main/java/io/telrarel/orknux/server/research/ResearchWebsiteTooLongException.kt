package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/** A website longer than allowed, refused. */
class ResearchWebsiteTooLongException(val most: Int) :
    RuntimeException("A website is at most $most characters"),
    Refusal {
    /**
     * The limit is handed on as "most" alongside the message.
     */
    override val arguments = mapOf("most" to most)
}
