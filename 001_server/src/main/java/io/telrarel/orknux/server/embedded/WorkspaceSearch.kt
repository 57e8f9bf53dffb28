package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.connector.security.SecretConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A workspace's web-search settings, one row per workspace keyed by its id: the engine searched,
 * the key it is searched with (bare, encrypted at rest, or behind a workspace variable) and whether
 * a search composes an answer. A workspace without a row searches with the defaults.
 */
@Entity
@Table(name = "workspace_search")
class WorkspaceSearch(
    @Id
    @Column(name = "workspace_id")
    val workspaceId: Long = 0,

    @Column(name = "engine", nullable = false, length = 16)
    var engine: String = SearchEngine.TAVILY.asked,

    @Convert(converter = SecretConverter::class)
    @Column(name = "api_key", length = 4000)
    var apiKey: String? = null,

    @Column(name = "api_key_variable_id")
    var apiKeyVariableId: Long? = null,

    @Column(name = "compose_answer", nullable = false)
    var composeAnswer: Boolean = false,

    @Column(name = "last_modified_at")
    var lastModifiedAt: OffsetDateTime? = null,

    @Column(name = "last_modified_by", length = 120)
    var lastModifiedBy: String? = null,
)
