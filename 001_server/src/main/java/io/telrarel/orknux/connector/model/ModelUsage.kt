package io.telrarel.orknux.connector.model

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * The tokens one answered model call used, whoever made it: what a model's quota is counted
 * against and its usage by day is read from. [inputTokens] holds the cached and cache-written
 * ones too.
 */
@Entity
@Table(name = "model_usage")
class ModelUsage(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "model_id", nullable = false)
    val modelId: Long,

    @Column(nullable = false)
    val at: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "input_tokens", nullable = false)
    val inputTokens: Long,

    @Column(name = "cached_input_tokens", nullable = false)
    val cachedInputTokens: Long,

    @Column(name = "cache_write_tokens", nullable = false)
    val cacheWriteTokens: Long,

    @Column(name = "output_tokens", nullable = false)
    val outputTokens: Long,
)
