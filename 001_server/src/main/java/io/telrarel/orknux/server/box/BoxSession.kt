package io.telrarel.orknux.server.box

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
 * One running (or once-running) tin session of an LLM session, hosted in a box.
 */
@Entity
@Table(name = "tin_session")
class BoxSession(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(name = "workspace_id", nullable = false) val workspaceId: Long = 0,
    @Column(name = "llm_session_id", nullable = false) val llmSessionId: Long = 0,
    @Column(name = "agent_id") val agentId: Long? = null,
    @Column(name = "agent_name", length = 255) val agentName: String? = null,
    @Enumerated(EnumType.STRING)
    @Column(name = "tin_kind", nullable = false, length = 16) val boxKind: BoxKind = BoxKind.LOCAL,
    @Column(name = "tin_id") val boxId: Long? = null,
    @Column(name = "tin_name", nullable = false, length = 255) val boxName: String = "",
    @Column(name = "remote_session_id", nullable = false, length = 255) val remoteSessionId: String = "",
    @Column(nullable = false, length = 32) var status: String = "",
    @Column(name = "created_at", nullable = false) val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_used_at") var lastUsedAt: OffsetDateTime? = null,
    @Column(name = "closed_at") var closedAt: OffsetDateTime? = null,
    /** Ids of the [io.telrarel.orknux.server.variable.WorkspaceVariable]s granted to this
     *  tin, newline-separated — kept so their values can be masked. */
    @Column(name = "secret_variable_ids", columnDefinition = "text") var secretVariableIds: String? = null,
) {
    /** The box to reach — "local" for a local box, otherwise its id. */
    val boxRef: String get() = if (boxKind == BoxKind.LOCAL) "local" else boxId.toString()

    /**
     * Only a status in OPEN_STATUSES counts as open; an empty status, the default, is open only if
     * that set holds it.
     */
    val open: Boolean get() = status in OPEN_STATUSES
}
