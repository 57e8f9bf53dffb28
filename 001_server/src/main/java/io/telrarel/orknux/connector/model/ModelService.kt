package io.telrarel.orknux.connector.model

import io.telrarel.orknux.connector.proxy.ProxyRouter
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.model.ModelInUseException
import io.telrarel.orknux.server.model.ModelProviderInUseException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.net.http.HttpResponse
import java.time.Duration
import java.time.OffsetDateTime
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/**
 * The workspaces' model providers and models: looking them up, keeping them, reading what a
 * provider offers, and pricing a call. The calls themselves go through [ModelChatClient].
 */
@Service
class ModelService(
    private val providerRepository: ModelProviderRepository,
    private val modelRepository: LlmModelRepository,
    private val usage: ModelUsageRepository,
    private val router: ProxyRouter,
    private val json: ObjectMapper,
    private val agents: AgentRepository,
) {

    fun model(id: Long): LlmModelView? = modelRepository.findByIdOrNull(id)?.let(::view)

    /** The models of the workspace's own providers. */
    fun models(workspaceId: Long): List<LlmModelView> =
        modelsOf(providerRepository.findByWorkspaceId(workspaceId, Sort.by("name")).mapNotNull { it.id })

    /** The models of the given providers. */
    fun modelsOf(providerIds: List<Long>): List<LlmModelView> {
        // With no providers there is nothing to look up.
        if (providerIds.isEmpty()) return emptyList()
        val providers = providerRepository.findAllById(providerIds).associateBy { it.id }
        // Names sort case-insensitively. A model whose provider is not found is dropped.
        return modelRepository.findByProviderIdIn(providerIds)
            .sortedBy { it.name.lowercase() }
            .mapNotNull { model -> providers[model.providerId]?.let { LlmModelView(model, it.workspaceId) } }
    }

    fun providers(workspaceId: Long): List<ModelProviderView> =
        providerRepository.findByWorkspaceId(workspaceId, Sort.by("name")).map(::ModelProviderView)

    fun provider(id: Long): ModelProviderView? = providerRepository.findByIdOrNull(id)?.let(::ModelProviderView)

    /**
     * What a call costs at the model's prices per million tokens, or null when the model has no
     * price for tokens the call used. [input] counts [cached] and [written] among it.
     */
    fun costOf(modelId: Long, input: Long, output: Long, cached: Long, written: Long): BigDecimal? {
        val model = modelRepository.findByIdOrNull(modelId) ?: return null
        // For example, input 1000 with cached 300 and written 200 leaves 500 fresh tokens. A
        // negative result is held at 0.
        val fresh = (input - cached - written).coerceAtLeast(0)
        // Cached and written tokens fall back to the input price when they have no price of their
        // own.
        val parts = listOf(
            fresh to model.inputPrice,
            cached to (model.cachedInputPrice ?: model.inputPrice),
            written to (model.cacheWritePrice ?: model.inputPrice),
            output to model.outputPrice,
        ).filter { (tokens, _) -> tokens > 0 }
        // Only the kinds of tokens actually used need a price, so a missing output price does not
        // matter when output is 0.
        if (parts.any { (_, price) -> price == null }) return null
        // For example, 500 fresh tokens at 3 per million give 1500 / 1,000,000 = 0.00150000, at 8
        // places, rounded half up. With no tokens at all the cost is 0.
        return parts.fold(BigDecimal.ZERO) { sum, (tokens, price) -> sum + price!!.multiply(BigDecimal.valueOf(tokens)) }
            .divide(MILLION, 8, RoundingMode.HALF_UP)
    }

    @Transactional
    fun createProvider(workspaceId: Long, input: ModelProviderInput): ModelProviderView {
        val name = named(input.name.orEmpty(), ::ModelProviderNameInvalidException)
        if (providerRepository.findByWorkspaceIdAndName(workspaceId, name) != null) throw ModelProviderNameTakenException(name)
        // A provider created without a type is OPENAI.
        val type = input.type ?: ProviderType.OPENAI
        val provider = ModelProvider(
            workspaceId = workspaceId,
            name = name,
            type = type,
            endpoint = endpoint(input.endpoint.orEmpty()),
            chatApi = input.chatApi?.also { taken(type, it) },
            authMethod = input.authMethod ?: ProviderAuthMethod.BEARER,
            secret = input.secret?.takeIf { it.isNotEmpty() },
            secretVariableId = input.secretVariableId,
            toolCap = input.toolCap?.also(::toolCap),
        )
        return ModelProviderView(providerRepository.save(provider))
    }

    @Transactional
    fun updateProvider(id: Long, input: ModelProviderInput): ModelProviderView {
        val provider = heldProvider(id)
        input.name?.let { named(it, ::ModelProviderNameInvalidException) }?.takeIf { it != provider.name }?.let { name ->
            if (providerRepository.findByWorkspaceIdAndName(provider.workspaceId, name) != null) throw ModelProviderNameTakenException(name)
            provider.name = name
        }
        input.type?.takeIf { it != provider.type }?.let { type ->
            // The models already held must still be of kinds the new type holds.
            modelRepository.findByProviderId(id).forEach { if (it.kind !in type.kinds) throw ModelKindNotOfferedException(provider.name, type, it.kind) }
            provider.type = type
            // A protocol the new type does not speak is dropped, so api falls back to the type's
            // first. This runs before the chatApi line, so a chatApi given in the same input is
            // checked against the new type.
            provider.chatApi = provider.chatApi?.takeIf { it in type.chatApis }
        }
        input.endpoint?.let { provider.endpoint = endpoint(it) }
        input.chatApi?.let { taken(provider.type, it); provider.chatApi = it }
        input.authMethod?.let { provider.authMethod = it }
        // An empty string takes the key away, and null leaves it.
        input.secret?.let { provider.secret = it.ifEmpty { null } }
        // Through this input a secret variable can be set or replaced but not cleared.
        input.secretVariableId?.let { provider.secretVariableId = it }
        // Through this input a cap can be set but not lifted back to none.
        input.toolCap?.let { provider.toolCap = toolCap(it) }
        provider.lastModifiedAt = OffsetDateTime.now()
        return ModelProviderView(providerRepository.save(provider))
    }

    /** Removes the provider with its models and their usage. */
    @Transactional
    fun deleteProvider(id: Long): ModelProviderView {
        val provider = heldProvider(id)
        val models = modelRepository.findByProviderId(id)
        // Each model in use is listed with its agents. One model in use refuses the whole
        // deletion.
        val inUse = models.mapNotNull { model -> usersOf(model).takeIf { it.isNotEmpty() }?.let { "${model.name}: ${it.joinToString(", ")}" } }
        if (inUse.isNotEmpty()) throw ModelProviderInUseException(provider.name, inUse)
        // Each model's usage rows go before the model, and all models go before the provider.
        models.forEach { remove(it) }
        providerRepository.delete(provider)
        return ModelProviderView(provider)
    }

    /** The names of the models the provider lists, sorted. */
    fun discover(providerId: Long): List<String> {
        val provider = heldProvider(providerId)
        return listed(provider).getOrElse { throw ModelDiscoveryFailedException(provider.name, it.message ?: it.toString()) }
    }

    /** Whether the provider answers with its model list, and what it said. */
    fun check(providerId: Long): Pair<Boolean, String> {
        val provider = heldProvider(providerId)
        return listed(provider).fold(
            { true to "${provider.name} answers and offers ${it.size} model${if (it.size == 1) "" else "s"}." },
            { false to "${provider.name} does not answer: ${it.message ?: it}" },
        )
    }

    @Transactional
    fun createModel(workspaceId: Long, input: LlmModelInput): LlmModelView {
        // A missing provider id is reported as provider 0 not found.
        val providerId = input.providerId ?: throw ModelProviderNotFoundException(0)
        val provider = heldProvider(providerId)
        if (provider.workspaceId != workspaceId) throw ModelProviderInAnotherWorkspaceException(providerId, workspaceId)
        val name = named(input.name.orEmpty(), ::ModelNameInvalidException)
        if (modelRepository.findByProviderIdAndName(providerId, name) != null) throw ModelNameTakenException(name, provider.name)
        val kind = input.kind ?: ModelKind.CHAT
        requireKindOffered(provider, kind)
        // Only image models take a negative prompt.
        if (input.takesNegativePrompt == true && kind != ModelKind.IMAGE) throw NegativePromptNotTakenException(name)
        val model = LlmModel(
            providerId = providerId,
            name = name,
            modelId = remoteName(input.modelId ?: name),
            kind = kind,
            contextWindow = input.contextWindow,
            takesNegativePrompt = input.takesNegativePrompt ?: false,
            editMask = input.editMask,
            inputPrice = input.inputPrice,
            cachedInputPrice = input.cachedInputPrice,
            cacheWritePrice = input.cacheWritePrice,
            outputPrice = input.outputPrice,
        )
        return LlmModelView(modelRepository.save(model), provider.workspaceId)
    }

    @Transactional
    fun updateModel(id: Long, input: LlmModelInput): LlmModelView {
        val model = heldModel(id)
        val provider = heldProvider(model.providerId)
        input.name?.let { named(it, ::ModelNameInvalidException) }?.takeIf { it != model.name }?.let { name ->
            if (modelRepository.findByProviderIdAndName(model.providerId, name) != null) throw ModelNameTakenException(name, provider.name)
            model.name = name
        }
        input.modelId?.let { model.modelId = remoteName(it) }
        input.kind?.let { requireKindOffered(provider, it); model.kind = it }
        // This runs after any kind change, so the new kind is the one checked.
        input.takesNegativePrompt?.let {
            if (it && model.kind != ModelKind.IMAGE) throw NegativePromptNotTakenException(model.name)
            model.takesNegativePrompt = it
        }
        input.contextWindow?.let { model.contextWindow = it }
        input.editMask?.let { model.editMask = it }
        input.inputPrice?.let { model.inputPrice = it }
        input.cachedInputPrice?.let { model.cachedInputPrice = it }
        input.cacheWritePrice?.let { model.cacheWritePrice = it }
        input.outputPrice?.let { model.outputPrice = it }
        return LlmModelView(modelRepository.save(model), provider.workspaceId)
    }

    @Transactional
    fun deleteModel(id: Long): LlmModelView {
        val model = heldModel(id)
        val users = usersOf(model)
        if (users.isNotEmpty()) throw ModelInUseException(model.name, users)
        // The view is taken before the rows are removed.
        val view = view(model)
        remove(model)
        return view
    }

    @Transactional
    fun setEnabled(id: Long, enabled: Boolean): LlmModelView {
        val model = heldModel(id)
        model.enabled = enabled
        return view(modelRepository.save(model))
    }

    /** Sets the model's quotas as given; a null lifts that quota. */
    @Transactional
    fun setQuotas(id: Long, tokenLimit: Double?, resetInterval: ResetInterval?, requestsPerMinute: Int?, answerLimitMinutes: Int?): LlmModelView {
        val model = heldModel(id)
        // A limit on answers must be at least 1 minute. The other quotas are kept as given.
        if (answerLimitMinutes != null && answerLimitMinutes < 1) throw ModelAnswerLimitInvalidException(answerLimitMinutes)
        model.tokenLimit = tokenLimit
        model.resetInterval = resetInterval
        model.requestsPerMinute = requestsPerMinute
        model.answerLimitMinutes = answerLimitMinutes
        return view(modelRepository.save(model))
    }

    /** Sets the model's throttle rates as given (a null lifts that rate); a null [acceptRetryAfter] leaves it as it is. */
    @Transactional
    fun setThrottle(id: Long, tokensPerSecond: Double?, requestsPerSecond: Double?, acceptRetryAfter: Boolean?): LlmModelView {
        val model = heldModel(id)
        model.throttleTokensPerSecond = tokensPerSecond
        model.throttleRequestsPerSecond = requestsPerSecond
        acceptRetryAfter?.let { model.acceptRetryAfter = it }
        return view(modelRepository.save(model))
    }

    /** The model's answered calls in [since, until), oldest first. */
    fun usage(modelId: Long, since: OffsetDateTime, until: OffsetDateTime): List<ModelUsage> =
        usage.findByModelIdAndAtGreaterThanEqualAndAtLessThanOrderByAt(modelId, since, until)

    /** The names of the agents that answer through the model, or may make temporary agents with it. */
    private fun usersOf(model: LlmModel): List<String> =
        (agents.findByModelId(requireNotNull(model.id)) + agents.findByCreatableModel(requireNotNull(model.id))).map { it.name }.distinct().sorted()

    private fun remove(model: LlmModel) {
        usage.deleteByModelId(requireNotNull(model.id))
        modelRepository.delete(model)
    }

    private fun view(model: LlmModel): LlmModelView =
        LlmModelView(model, heldProvider(model.providerId).workspaceId)

    private fun heldProvider(id: Long): ModelProvider =
        providerRepository.findByIdOrNull(id) ?: throw ModelProviderNotFoundException(id)

    private fun heldModel(id: Long): LlmModel =
        modelRepository.findByIdOrNull(id) ?: throw ModelNotFoundException(id)

    /** The provider's model list, read from `GET /v1/models` (`data[].id`). */
    private fun listed(provider: ModelProvider): Result<List<String>> = runCatching {
        val request = router.authorized(ProviderRequests.builder(provider, "/models").timeout(LISTING).GET().build())
        val response = router.client().send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) error("it answered ${response.statusCode()}: ${response.body().take(300)}")
        // Entries without an id are dropped, and the names are sorted.
        json.readTree(response.body()).path("data").values().map { it.path("id").asString() }.filter { it.isNotEmpty() }.sorted()
    }

    /**
     * The name is trimmed and must then be 1 to 255 characters. The refusal carries the untrimmed
     * input.
     */
    private fun named(name: String, refused: (String) -> RuntimeException): String =
        name.trim().takeIf { it.isNotEmpty() && it.length <= 255 } ?: throw refused(name)

    /**
     * The provider's name is trimmed, and a blank one is refused.
     */
    private fun remoteName(modelId: String): String = modelId.trim().ifEmpty { throw ModelIdInvalidException(modelId) }

    private fun endpoint(endpoint: String): String {
        val uri = runCatching { URI(endpoint.trim()) }.getOrNull()
        // For example, "localhost:8080" parses with scheme "localhost" and is refused. A scheme of
        // http or https and a host are both required.
        if (uri == null || uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrEmpty()) {
            throw ModelProviderEndpointInvalidException(endpoint)
        }
        // The endpoint is kept trimmed but otherwise as given, so a trailing slash stays.
        return endpoint.trim()
    }

    private fun taken(type: ProviderType, api: ChatApi) {
        if (api !in type.chatApis) throw ProviderChatApiNotTakenException(type, api)
    }

    /**
     * A cap must let a request carry at least one tool.
     */
    private fun toolCap(cap: Int): Int = cap.takeIf { it >= 1 } ?: throw ModelProviderToolCapInvalidException(cap)

    private companion object {
        // Prices are per million tokens.
        val MILLION: BigDecimal = BigDecimal.valueOf(1_000_000)

        /** How long a provider may take to list its models. */
        val LISTING: Duration = Duration.ofSeconds(20)
    }
}
