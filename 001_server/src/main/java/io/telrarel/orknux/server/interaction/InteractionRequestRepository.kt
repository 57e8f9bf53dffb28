package io.telrarel.orknux.server.interaction

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Derived queries; both filter on non-id columns, so each returns a list that may be empty.
 */
interface InteractionRequestRepository : JpaRepository<InteractionRequest, Long> {

    /** A session's requests, oldest first. */
    fun findByLlmSessionIdOrderByCreatedAtAscIdAsc(llmSessionId: Long): List<InteractionRequest>

    /** The requests of one kind about one subject. */
    fun findByKindAndSubjectId(kind: String, subjectId: Long): List<InteractionRequest>
}
