package io.telrarel.orknux.connector.model

import org.springframework.data.jpa.repository.JpaRepository

interface LlmModelRepository : JpaRepository<LlmModel, Long> {

    fun findByProviderId(providerId: Long): List<LlmModel>

    fun findByProviderIdIn(providerIds: Collection<Long>): List<LlmModel>

    /**
     * Null when the provider has no model of that name.
     */
    fun findByProviderIdAndName(providerId: Long, name: String): LlmModel?
}
