package io.telrarel.orknux.server.llm

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A session-scoped upload that can be read for a limited time.
 *
 * Retention is a flat window from [createdAt] to [expiresAt], fixed when the row is
 * created rather than recomputed later.
 */
@Entity
@Table(name = "temporary_file")
class TemporaryFile(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,
    @Column(name = "session_id", nullable = false)
    val sessionId: Long = 0,
    @Column(nullable = false, length = 255)
    val filename: String = "",
    @Column(name = "content_type", nullable = false, length = 255)
    val contentType: String = "",
    @Column(name = "is_binary", nullable = false)
    val binary: Boolean = true,
    @Column(nullable = false)
    var size: Long = 0,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    // The moment the attachment dies — a fixed deadline, not a sliding window.
    @Column(name = "expires_at", nullable = false)
    val expiresAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "created_by", length = 255)
    val createdBy: String? = null,
) {
    /** True once the attachment has outlived its window. */
    fun expired(now: OffsetDateTime = OffsetDateTime.now()) = !expiresAt.isAfter(now)
}
