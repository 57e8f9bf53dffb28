package io.telrarel.orknux.server.agent

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/**
 * Names here match exactly, case included. The workspace lists include temporary agents unless the
 * method says `TemporaryFalse`.
 */
interface AgentRepository : JpaRepository<Agent, Long> {
    /**
     * Lists every agent of the workspace, temporary ones included, unpaged and in the order [sort]
     * gives.
     */
    fun findByWorkspaceId(workspaceId: Long, sort: Sort): List<Agent>

    /**
     * Pages include temporary agents; `findByWorkspaceIdAndTemporaryFalse` leaves them out.
     */
    fun findByWorkspaceId(workspaceId: Long, pageable: Pageable): Page<Agent>

    /** A page of the workspace's lasting agents, temporary ones left out. */
    fun findByWorkspaceIdAndTemporaryFalse(workspaceId: Long, pageable: Pageable): Page<Agent>

    /** Null when the workspace has no agent of exactly this name. */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): Agent?

    /** The agents that answer through model [modelId]. */
    fun findByModelId(modelId: Long): List<Agent>

    /** The agents that may make temporary agents with model [modelId]. */
    @Query("select a from Agent a where :modelId member of a.creatableModelIds")
    fun findByCreatableModel(modelId: Long): List<Agent>

    /** Every temporary agent, of any conversation. */
    @Query("select a from Agent a where a.temporary = true")
    fun findTemporary(): List<Agent>

    /** The temporary agents made for conversation [session]. */
    @Query("select a from Agent a where a.temporary = true and a.createdBySessionId = :session")
    fun findTemporaryBySession(session: Long): List<Agent>

    /** The temporary agent of conversation [session] called [name], if there is one. */
    @Query("select a from Agent a where a.temporary = true and a.createdBySessionId = :session and a.name = :name")
    fun findTemporaryNamed(session: Long, name: String): Agent?

    /** The secret catalogs agent [id] is granted, as stored now. */
    @Query("select c from Agent a join a.secretCatalogs c where a.id = :id")
    fun secretCatalogsOf(id: Long): List<String>

    /** The variable catalogs agent [id] is granted, as stored now. */
    @Query("select c from Agent a join a.variableCatalogs c where a.id = :id")
    fun variableCatalogsOf(id: Long): List<String>
}
