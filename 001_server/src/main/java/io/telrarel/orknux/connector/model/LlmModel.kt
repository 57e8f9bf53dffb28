package io.telrarel.orknux.connector.model

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.math.BigDecimal
import java.time.OffsetDateTime

/**
 * One model of a provider, under the name the workspace knows it by and the one the provider
 * does ([modelId]), with its prices (per million tokens), its quotas and its throttle. A new
 * model is off until it is enabled.
 */
@Entity
@Table(name = "llm_model")
class LlmModel(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "provider_id", nullable = false)
    val providerId: Long,

    @Column(nullable = false)
    var name: String,

    /** The provider's own name for the model, as its model list gives it. */
    @Column(name = "model_name", nullable = false)
    var modelId: String,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var kind: ModelKind,

    @Column(nullable = false)
    var enabled: Boolean = false,

    @Column(name = "context_window")
    var contextWindow: Int? = null,

    @Column(name = "takes_negative_prompt", nullable = false)
    var takesNegativePrompt: Boolean = false,

    @Enumerated(EnumType.STRING)
    @Column(name = "edit_mask", length = 16)
    var editMask: EditMask? = null,

    @Column(name = "input_price", precision = 20, scale = 8)
    var inputPrice: BigDecimal? = null,

    @Column(name = "cached_input_price", precision = 20, scale = 8)
    var cachedInputPrice: BigDecimal? = null,

    @Column(name = "cache_write_price", precision = 20, scale = 8)
    var cacheWritePrice: BigDecimal? = null,

    @Column(name = "output_price", precision = 20, scale = 8)
    var outputPrice: BigDecimal? = null,

    /** The most tokens (in and out) the model may use in each [resetInterval]. */
    @Column(name = "token_limit")
    var tokenLimit: Double? = null,

    @Enumerated(EnumType.STRING)
    @Column(name = "reset_interval", length = 16)
    var resetInterval: ResetInterval? = null,

    @Column(name = "requests_per_minute")
    var requestsPerMinute: Int? = null,

    /** How long one answer may take, where the installation's limit is not to hold. */
    @Column(name = "answer_limit_minutes")
    var answerLimitMinutes: Int? = null,

    @Column(name = "throttle_tokens_per_second")
    var throttleTokensPerSecond: Double? = null,

    @Column(name = "throttle_requests_per_second")
    var throttleRequestsPerSecond: Double? = null,

    /** Whether a provider's `Retry-After` is waited out as it says. */
    @Column(name = "accept_retry_after", nullable = false)
    var acceptRetryAfter: Boolean = true,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
)
