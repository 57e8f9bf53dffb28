package io.telrarel.orknux.server.design

import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.transaction.annotation.Transactional
import java.time.OffsetDateTime

/**
 * Finder names are parsed into queries, so renaming one changes its filter. The four paged model
 * finders return only finished DRAWN-style rows with both timestamps, ordered newest finished
 * first; pass Pageable.ofSize(n) to cap them at the last n runs.
 */
interface DesignImageJobRepository : JpaRepository<DesignImageJob, Long> {

    /** Jobs of a workspace in any of the given states, oldest first. */
    fun findByWorkspaceIdAndStatusInOrderByRequestedAtAscIdAsc(
        workspaceId: Long,
        statuses: Collection<DesignImageJobStatus>,
    ): List<DesignImageJob>

    /** All jobs with the given status, oldest first. */
    fun findByStatusOrderByRequestedAtAscIdAsc(status: DesignImageJobStatus): List<DesignImageJob>

    /** Jobs of a workspace whose source id is one of [sourceIds], newest first. */
    fun findByWorkspaceIdAndSourceIdInOrderByRequestedAtDescIdDesc(
        workspaceId: Long,
        sourceIds: Collection<String>,
    ): List<DesignImageJob>

    /** Number of jobs in the given state. */
    fun countByStatus(status: DesignImageJobStatus): Long

    /** How many jobs a model currently has in a given state. */
    fun countByModelIdAndStatus(modelId: Long, status: DesignImageJobStatus): Long

    /**
     * Jobs of a model in the given state that have a strength and both start and finish
     * times, newest finished first.
     */
    fun findByModelIdAndStatusAndStrengthIsNotNullAndFinishedAtIsNotNullAndStartedAtIsNotNullOrderByFinishedAtDesc(
        modelId: Long,
        status: DesignImageJobStatus,
        page: Pageable,
    ): List<DesignImageJob>

    /**
     * Jobs of a model in the given state at exactly the given scale, with both start and
     * finish times, newest finished first.
     */
    fun findByModelIdAndStatusAndScaleAndFinishedAtIsNotNullAndStartedAtIsNotNullOrderByFinishedAtDesc(
        modelId: Long,
        status: DesignImageJobStatus,
        scale: Double,
        page: Pageable,
    ): List<DesignImageJob>

    /**
     * Jobs of a model in the given state that carry a mask but neither a scale nor a
     * strength, with both start and finish times, newest finished first.
     */
    fun findByModelIdAndStatusAndMaskLocationIsNotNullAndScaleIsNullAndStrengthIsNullAndFinishedAtIsNotNullAndStartedAtIsNotNullOrderByFinishedAtDesc(
        modelId: Long,
        status: DesignImageJobStatus,
        page: Pageable,
    ): List<DesignImageJob>

    /**
     * Jobs of a model in the given state without a source id, with both start and finish
     * times, newest finished first.
     */
    fun findByModelIdAndStatusAndSourceIdIsNullAndFinishedAtIsNotNullAndStartedAtIsNotNullOrderByFinishedAtDesc(
        modelId: Long,
        status: DesignImageJobStatus,
        page: Pageable,
    ): List<DesignImageJob>

    /** QUEUED → DRAWING claim; affected rows == 0 when the job was no longer QUEUED. */
    @Modifying @Transactional
    @Query("UPDATE DesignImageJob j SET j.status = io.telrarel.orknux.server.design.DesignImageJobStatus.DRAWING, " +
        "j.startedAt = :at WHERE j.id = :id AND j.status = io.telrarel.orknux.server.design.DesignImageJobStatus.QUEUED")
    /**
     * The status check in the WHERE clause makes this an atomic compare-and-set: when two workers
     * race for one job, only one gets 1 back, and the other must skip it. Unlike the other updates
     * it does not clear the persistence context, so an entity already loaded in the same
     * transaction still reads QUEUED afterwards.
     */
    fun claim(@Param("id") id: Long, @Param("at") at: OffsetDateTime): Int

    /** Stop a QUEUED or DRAWING job. Affected rows == 0 for any other state. */
    @Modifying(clearAutomatically = true) @Transactional
    @Query("UPDATE DesignImageJob j SET j.status = io.telrarel.orknux.server.design.DesignImageJobStatus.STOPPED " +
        "WHERE j.id = :id AND j.status IN (io.telrarel.orknux.server.design.DesignImageJobStatus.QUEUED, io.telrarel.orknux.server.design.DesignImageJobStatus.DRAWING)")
    /**
     * clearAutomatically detaches every managed entity after the update so later reads see the new
     * status; any unsaved changes to loaded entities are dropped. A DRAWN or FAILED job is never
     * overwritten.
     */
    fun stop(@Param("id") id: Long): Int

    /** DRAWING → DRAWN with the stored image id and the finish time. */
    @Modifying(clearAutomatically = true) @Transactional
    @Query("UPDATE DesignImageJob j SET j.status = io.telrarel.orknux.server.design.DesignImageJobStatus.DRAWN, " +
        "j.imageId = :imageId, j.finishedAt = :at WHERE j.id = :id AND j.status = io.telrarel.orknux.server.design.DesignImageJobStatus.DRAWING")
    /**
     * Only a DRAWING job can be completed, so a job stopped or failed while the image was being
     * produced returns 0 and keeps its state; the caller then owns the orphaned image.
     */
    fun drawn(@Param("id") id: Long, @Param("imageId") imageId: Long, @Param("at") at: OffsetDateTime): Int

    /** Fail a QUEUED/DRAWING job with a reason. */
    @Modifying(clearAutomatically = true) @Transactional
    @Query("UPDATE DesignImageJob j SET j.status = io.telrarel.orknux.server.design.DesignImageJobStatus.FAILED, " +
        "j.reason = :reason WHERE j.id = :id AND j.status IN (io.telrarel.orknux.server.design.DesignImageJobStatus.QUEUED, io.telrarel.orknux.server.design.DesignImageJobStatus.DRAWING)")
    /**
     * A reason is stored only on a job still QUEUED or DRAWING; a 0 result means the job was
     * already finished, stopped or failed and its reason is left unchanged.
     */
    fun failed(@Param("id") id: Long, @Param("reason") reason: String): Int
}
