/*
 * Spring Data JPA access to Research rows: derived finders list a workspace's runs newest first,
 * and @Transactional JPQL bulk updates write chosen columns of one row by id. Each update returns
 * the number of rows it changed, so 0 means no row matched. attachRun writes only into an empty
 * execution id, while restarted rebinds the row and resets its settled fields. Bulk updates skip
 * the persistence context, so a Research that is already loaded keeps its stale values.
 */
package io.telrarel.orknux.server.research

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.transaction.annotation.Transactional

interface ResearchRepository : JpaRepository<Research, Long> {

    /**
     * When two runs have the same startedAt, the higher id comes first, so the order across pages
     * stays stable.
     */
    fun findByWorkspaceIdOrderByStartedAtDescIdDesc(workspaceId: Long, pageable: Pageable): Page<Research>

    /**
     * Returns null when no row carries that execution id; Spring Data throws if more than one row
     * matches.
     */
    fun findByExecutionId(executionId: Long): Research?

    fun findFirstByWorkspaceIdOrderByStartedAtDescIdDesc(workspaceId: Long): Research?

    /** The most recent run of the workspace that names a reviewer model. */
    fun findFirstByWorkspaceIdAndReviewerModelIdIsNotNullOrderByStartedAtDescIdDesc(workspaceId: Long): Research?

    /** Stamps the run only if the row carries none yet. */
    @Modifying
    @Transactional
    @Query("UPDATE Research r SET r.executionId = :executionId WHERE r.id = :id AND r.executionId IS NULL")
    fun attachRun(@Param("id") id: Long, @Param("executionId") executionId: Long): Int

    /**
     * Writes progress and sources together, so a caller must pass both even when only one has
     * changed.
     */
    @Modifying
    @Transactional
    @Query("UPDATE Research r SET r.progress = :progress, r.foundSources = :sources WHERE r.id = :id")
    fun noteProgress(@Param("id") id: Long, @Param("progress") progress: String, @Param("sources") sources: String): Int

    /**
     * Replaces the whole images string; nothing is appended.
     */
    @Modifying
    @Transactional
    @Query("UPDATE Research r SET r.foundImages = :images WHERE r.id = :id")
    fun noteImages(@Param("id") id: Long, @Param("images") images: String): Int

    /**
     * Writes both columns at once, so passing null for either one clears it.
     */
    @Modifying
    @Transactional
    @Query("UPDATE Research r SET r.artifactId = :artifactId, r.error = :error WHERE r.id = :id")
    fun noteDelivered(@Param("id") id: Long, @Param("artifactId") artifactId: Long?, @Param("error") error: String?): Int

    /**
     * Rebinds the row to a fresh run and clears the settled fields.
     */
    @Modifying
    @Transactional
    @Query(
        "UPDATE Research r SET r.executionId = :executionId, r.status = :status, r.error = NULL, " +
            "r.result = NULL, r.artifactId = NULL, r.finishedAt = NULL, r.progress = :progress, " +
            "r.foundSources = :sources, r.foundImages = :images, r.earlierRuns = :earlier, " +
            "r.reviewRounds = :reviewRounds, r.followUps = NULL WHERE r.id = :id"
    )
    /**
     * The earlier-runs value is written as given, not appended, so the caller must pass the full
     * history. Null images or reviewRounds clear those columns, and follow-ups are always set to
     * NULL.
     */
    fun restarted(
        @Param("id") id: Long,
        @Param("executionId") executionId: Long,
        @Param("status") status: ResearchStatus,
        @Param("progress") progress: String,
        @Param("sources") sources: String,
        @Param("images") images: String?,
        @Param("earlier") earlier: String,
        @Param("reviewRounds") reviewRounds: String?,
    ): Int

    /**
     * Replaces the follow-ups wholesale; restarted clears this column again.
     */
    @Modifying
    @Transactional
    @Query("UPDATE Research r SET r.followUps = :followUps WHERE r.id = :id")
    fun noteFollowUps(@Param("id") id: Long, @Param("followUps") followUps: String): Int

    /** Researches started from the given parent, oldest first. */
    fun findByParentResearchIdOrderByStartedAtAscIdAsc(parentResearchId: Long): List<Research>

    /**
     * Overwrites every stored review round with the given string.
     */
    @Modifying
    @Transactional
    @Query("UPDATE Research r SET r.reviewRounds = :rounds WHERE r.id = :id")
    fun noteReview(@Param("id") id: Long, @Param("rounds") rounds: String): Int

    // A page of the workspace's runs of one mode in the given status, latest finished first.
    fun findByWorkspaceIdAndModeIdAndStatusAndExecutionIdIsNotNullOrderByFinishedAtDesc(
        workspaceId: Long,
        modeId: Long,
        status: ResearchStatus,
        pageable: Pageable,
    ): List<Research>
}
