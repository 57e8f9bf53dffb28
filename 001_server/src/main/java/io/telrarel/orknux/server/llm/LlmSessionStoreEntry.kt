/*
 * Maps one named value kept for an LLM session to a row of llm_session_store, identified by the
 * session id and name pair that LlmSessionStoreKey mirrors.
 */
package io.telrarel.orknux.server.llm

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

/**
 * Defaults on every parameter give JPA a no-argument constructor; value must be non-null, while
 * the attachment and temporary-file links stay optional.
 */
@Entity
@Table(name = "llm_session_store")
@IdClass(LlmSessionStoreKey::class)
class LlmSessionStoreEntry(
    @Id @Column(name = "session_id") val sessionId: Long = 0,
    @Id @Column(name = "name", length = 200) val name: String = "",
    // A TEXT column (unbounded), so values are not limited to 255 characters.
    @Column(name = "value", nullable = false, columnDefinition = "text") var value: String = "",
    @Column(name = "content_type") var contentType: String? = null,
    @Column(name = "is_binary") var binary: Boolean? = null,
    @Column(name = "attachment_id") var attachmentId: Long? = null,
    @Column(name = "temporary_file_id") var temporaryFileId: Long? = null,
)
