package io.telrarel.orknux.server.design

import java.time.OffsetDateTime
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.transaction.annotation.Transactional

/**
 * Design's videos. The changes a running video makes are conditional updates on its status, so a
 * video stopped while it is made keeps STOPPED whatever its worker writes afterwards.
 */
interface DesignVideoRepository : JpaRepository<DesignVideo, Long> {

    /**
     * Newest first; id breaks ties between equal times.
     */
    fun findByWorkspaceIdOrderByRequestedAtDescIdDesc(workspaceId: Long): List<DesignVideo>

    /** Videos to make, in the state given, oldest first. */
    fun findByStatusAndUpscaledFromIsNullOrderByRequestedAtAscIdAsc(status: DesignVideoStatus): List<DesignVideo>

    /** Videos to make larger, in the state given, oldest first. */
    fun findByStatusAndUpscaledFromIsNotNullOrderByRequestedAtAscIdAsc(status: DesignVideoStatus): List<DesignVideo>

    /** QUEUED or GENERATING → STOPPED; 0 when the video was in neither state. */
    @Modifying(clearAutomatically = true) @Transactional
    @Query("UPDATE DesignVideo v SET v.status = io.telrarel.orknux.server.design.DesignVideoStatus.STOPPED, v.finishedAt = :at " +
        "WHERE v.id = :id AND v.status IN (io.telrarel.orknux.server.design.DesignVideoStatus.QUEUED, io.telrarel.orknux.server.design.DesignVideoStatus.GENERATING)")
    /**
     * Only QUEUED or GENERATING rows change, so DONE or FAILED stay as they are.
     * clearAutomatically clears the persistence context, so entities loaded afterwards read the
     * new status.
     */
    fun stop(@Param("id") id: Long, @Param("at") at: OffsetDateTime): Int

    /** QUEUED → GENERATING; 0 when another worker took it first or it was stopped. */
    @Modifying(clearAutomatically = true) @Transactional
    @Query("UPDATE DesignVideo v SET v.status = io.telrarel.orknux.server.design.DesignVideoStatus.GENERATING, v.startedAt = :at " +
        "WHERE v.id = :id AND v.status = io.telrarel.orknux.server.design.DesignVideoStatus.QUEUED")
    /**
     * One conditional UPDATE: when several callers race for the same row, only one gets 1.
     */
    fun claim(@Param("id") id: Long, @Param("at") at: OffsetDateTime): Int

    /** The job id the server gave a video being made. */
    @Modifying(clearAutomatically = true) @Transactional
    @Query("UPDATE DesignVideo v SET v.remoteId = :remoteId WHERE v.id = :id AND v.status = io.telrarel.orknux.server.design.DesignVideoStatus.GENERATING")
    fun started(@Param("id") id: Long, @Param("remoteId") remoteId: String): Int

    /** How far a video being made has got; 0 once it is no longer being made. */
    @Modifying(clearAutomatically = true) @Transactional
    @Query("UPDATE DesignVideo v SET v.progress = :progress, v.framesDone = :framesDone, v.framesTotal = :framesTotal " +
        "WHERE v.id = :id AND v.status = io.telrarel.orknux.server.design.DesignVideoStatus.GENERATING")
    /**
     * Null arguments are written as null and clear the stored values.
     */
    fun heard(
        @Param("id") id: Long,
        @Param("progress") progress: Int?,
        @Param("framesDone") framesDone: Int?,
        @Param("framesTotal") framesTotal: Int?,
    ): Int

    /** GENERATING → DONE with the stored clip and its poster; 0 when it was stopped meanwhile. */
    @Modifying(clearAutomatically = true) @Transactional
    @Query("UPDATE DesignVideo v SET v.status = io.telrarel.orknux.server.design.DesignVideoStatus.DONE, v.progress = 100, v.framesDone = v.framesTotal, " +
        "v.filename = :filename, v.contentType = :contentType, v.sizeBytes = :sizeBytes, v.location = :location, " +
        "v.posterLocation = :posterLocation, v.posterContentType = :posterContentType, v.durationSeconds = :durationSeconds, " +
        "v.finishedAt = :at WHERE v.id = :id AND v.status = io.telrarel.orknux.server.design.DesignVideoStatus.GENERATING")
    /**
     * framesDone is set to framesTotal. On 0 nothing is written, and the caller removes what it
     * stored.
     */
    fun done(
        @Param("id") id: Long,
        @Param("filename") filename: String,
        @Param("contentType") contentType: String,
        @Param("sizeBytes") sizeBytes: Long,
        @Param("location") location: String,
        @Param("posterLocation") posterLocation: String?,
        @Param("posterContentType") posterContentType: String?,
        @Param("durationSeconds") durationSeconds: Double?,
        @Param("at") at: OffsetDateTime,
    ): Int

    /** QUEUED or GENERATING → FAILED with the reason; 0 for a video already finished or stopped. */
    @Modifying(clearAutomatically = true) @Transactional
    @Query("UPDATE DesignVideo v SET v.status = io.telrarel.orknux.server.design.DesignVideoStatus.FAILED, v.reason = :reason, v.finishedAt = :at " +
        "WHERE v.id = :id AND v.status IN (io.telrarel.orknux.server.design.DesignVideoStatus.QUEUED, io.telrarel.orknux.server.design.DesignVideoStatus.GENERATING)")
    /**
     * Never overwrites DONE or STOPPED, so a late failure cannot undo a stop.
     */
    fun failed(@Param("id") id: Long, @Param("reason") reason: String, @Param("at") at: OffsetDateTime): Int
}
