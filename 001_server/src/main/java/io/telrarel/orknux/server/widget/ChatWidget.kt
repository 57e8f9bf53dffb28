package io.telrarel.orknux.server.widget

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A small applet living in a chat, such as a countdown or a stopwatch. It
 * belongs to its chat through [chatSessionId], not to a workspace.
 *
 * [state] is the kind's own JSON blob, so the row IS the state.
 *
 * [kind] is the catalog key that picks the [WidgetKind] reading [state].
 */
@Entity
@Table(name = "chat_widget")
class ChatWidget(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "chat_session_id", nullable = false)
    val chatSessionId: Long,

    @Column(nullable = false, length = 32)
    val kind: String,

    @Column(nullable = false, length = 200)
    var label: String,

    @Column(nullable = false, columnDefinition = "text")
    var state: String,

    @Column(name = "created_by", nullable = false)
    val createdBy: String,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "updated_at", nullable = false)
    var updatedAt: OffsetDateTime = OffsetDateTime.now(),
)
