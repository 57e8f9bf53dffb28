package io.telrarel.orknux.server.model

import io.telrarel.orknux.connector.model.ResetInterval

/** A model's quotas, all nullable. */
data class ModelQuotasArgs(
    val tokenLimit: Double? = null,
    val resetInterval: ResetInterval? = null,
    val requestsPerMinute: Int? = null,
    val answerLimitMinutes: Int? = null,
)
