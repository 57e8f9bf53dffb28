package io.telrarel.orknux.server.design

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
 * A question put to a document, sheet, wireframe or diagram by the editor page.
 *
 * Stored so that the answer can still be picked up after the page that asked is gone.
 */
@Entity
@Table(name = "editor_ask")
class EditorAsk(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(name = "user_id", nullable = false, length = 120) val userId: String,
    /** `document`, `sheet`, `wireframe`, or `diagram`. */
    @Column(nullable = false, length = 16) val kind: String,
    @Column(name = "item_id", nullable = false) val itemId: Long,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) var status: EditorAskStatus = EditorAskStatus.WAITING,
    @Column(columnDefinition = "text") var result: String? = null,
    @Column(columnDefinition = "text") var error: String? = null,
    @Column(name = "created_at", nullable = false) val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "beat_at", nullable = false) var beatAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "finished_at") var finishedAt: OffsetDateTime? = null,
)
