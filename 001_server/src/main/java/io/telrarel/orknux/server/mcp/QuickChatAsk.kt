package io.telrarel.orknux.server.mcp

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One question asked in the quick chat. The conversation is stored whole in [messages] as a
 * JSON array of `{role, content}`.
 */
@Entity
@Table(name = "quick_chat_ask")
class QuickChatAsk(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false) val workspaceId: Long,
    /** The user asking. */
    @Column(name = "user_id", nullable = false, length = 255) val userId: String,
    /** The whole chat so far, JSON `[{ "role": …, "content": "…" }, …]`. */
    @Column(nullable = false, columnDefinition = "text") val messages: String,

    @Column(name = "page_label", length = 500) val pageLabel: String? = null,
    @Column(name = "page_path", length = 2000) val pagePath: String? = null,
    @Column(name = "answered_by", length = 32) val answeredBy: String? = null,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var status: QuickChatAskStatus = QuickChatAskStatus.WAITING,
    /** The reply, once answered. */
    @Column(columnDefinition = "text") var result: String? = null,
    /** The reason, once the call failed. */
    @Column(columnDefinition = "text") var error: String? = null,

    /** Set when the user cleared the chat: hides the thread while keeping the row. */
    @Column(nullable = false) var cleared: Boolean = false,

    /** Bumped each time the ask is claimed. */
    @Column(nullable = false) var resumes: Int = 0,

    @Column(name = "created_at", nullable = false) val createdAt: OffsetDateTime = OffsetDateTime.now(),
    /** Last sign of life for this ask; refreshed while it is being worked on. */
    @Column(name = "beat_at", nullable = false) var beatAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "finished_at") var finishedAt: OffsetDateTime? = null,
)
