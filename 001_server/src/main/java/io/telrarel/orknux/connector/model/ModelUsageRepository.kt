package io.telrarel.orknux.connector.model

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import java.time.OffsetDateTime

/** The calls of a model, for its quota and its usage by day. */
interface ModelUsageRepository : JpaRepository<ModelUsage, Long> {

    /** Tokens in and out the model has used since [since]. */
    @Query("SELECT COALESCE(SUM(u.inputTokens + u.outputTokens), 0) FROM ModelUsage u WHERE u.modelId = :model AND u.at >= :since")
    fun tokensSince(@Param("model") model: Long, @Param("since") since: OffsetDateTime): Long

    /** The model's calls in [since, until), oldest first. */
    fun findByModelIdAndAtGreaterThanEqualAndAtLessThanOrderByAt(modelId: Long, since: OffsetDateTime, until: OffsetDateTime): List<ModelUsage>

    /**
     * This removes every usage row of the model. As a derived delete, Spring Data loads the rows
     * and deletes each, so it must run within a transaction.
     */
    fun deleteByModelId(modelId: Long)
}
