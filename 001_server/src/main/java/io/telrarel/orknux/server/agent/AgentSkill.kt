package io.telrarel.orknux.server.agent

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A skill of a workspace: markdown telling agents how to go about one kind of job, filed in a
 * [SkillCatalog] under a [key] agents load it by. Agents read the skills of the catalogs they are
 * granted.
 */
@Entity
@Table(name = "agent_skill")
class AgentSkill(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(name = "catalog_id", nullable = false)
    var catalogId: Long,
    @Column(nullable = false, length = 255)
    var name: String,
    @Column(name = "skill_key", nullable = false, length = SkillKeys.KEY_LENGTH)
    var key: String,
    @Column(length = 1000)
    var description: String? = null,
    @Column(nullable = false, columnDefinition = "text")
    var content: String = "",
    @Column(nullable = false)
    var enabled: Boolean = true,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
)
