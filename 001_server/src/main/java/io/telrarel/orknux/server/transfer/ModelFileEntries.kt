package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.model.ChatApi
import io.telrarel.orknux.connector.model.EditMask
import io.telrarel.orknux.connector.model.LlmModel
import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.connector.model.ModelProvider
import io.telrarel.orknux.connector.model.ProviderType
import io.telrarel.orknux.connector.model.ResetInterval
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

// The entries of a models file: a provider without its key ("credentialNeeded" says it had one)
// and its models, each off until it is enabled where it lands.

private val PROVIDER_FIELDS: List<FileField<ModelProvider, *>> = listOf(
    FileField("chatApi", { it.chatApi }, { p, v -> p.chatApi = v }, Codec.of({ n, k -> if (n.isNull) null else ChatApiParser(n, k) }, NullableEnumWriter)),
    FileField("authMethod", { it.authMethod }, { p, v -> p.authMethod = v }, Codec.choice(ProviderAuthMethodReader)),
    FileField("toolCap", { it.toolCap }, { p, v -> p.toolCap = v }, Codec.INT_OR_NULL),
)

/**
 * Fields read and written in list order. Name, modelId and kind are handled outside this list, by
 * modelFrom and modelNode.
 */
private val MODEL_FIELDS: List<FileField<LlmModel, *>> = listOf(
    FileField("contextWindow", { it.contextWindow }, { m, v -> m.contextWindow = v }, Codec.INT_OR_NULL),
    FileField("takesNegativePrompt", { it.takesNegativePrompt }, { m, v -> m.takesNegativePrompt = v }, Codec.BOOLEAN),
    FileField("editMask", { it.editMask }, { m, v -> m.editMask = v }, Codec.of<EditMask?>({ n, k -> if (n.isNull) null else EditMaskParser(n, k) }, EditMaskWriter)),
    FileField("inputPrice", { it.inputPrice }, { m, v -> m.inputPrice = v }, Codec.DECIMAL_OR_NULL),
    FileField("cachedInputPrice", { it.cachedInputPrice }, { m, v -> m.cachedInputPrice = v }, Codec.DECIMAL_OR_NULL),
    FileField("cacheWritePrice", { it.cacheWritePrice }, { m, v -> m.cacheWritePrice = v }, Codec.DECIMAL_OR_NULL),
    FileField("outputPrice", { it.outputPrice }, { m, v -> m.outputPrice = v }, Codec.DECIMAL_OR_NULL),
    FileField("tokenLimit", { it.tokenLimit }, { m, v -> m.tokenLimit = v }, Codec.DOUBLE_OR_NULL),
    FileField("resetInterval", { it.resetInterval }, { m, v -> m.resetInterval = v }, Codec.choiceOrNull<ResetInterval>(ResetIntervalReader)),
    FileField("requestsPerMinute", { it.requestsPerMinute }, { m, v -> m.requestsPerMinute = v }, Codec.INT_OR_NULL),
    FileField("answerLimitMinutes", { it.answerLimitMinutes }, { m, v -> m.answerLimitMinutes = v }, Codec.INT_OR_NULL),
    FileField("throttleTokensPerSecond", { it.throttleTokensPerSecond }, { m, v -> m.throttleTokensPerSecond = v }, Codec.DOUBLE_OR_NULL),
    FileField("throttleRequestsPerSecond", { it.throttleRequestsPerSecond }, { m, v -> m.throttleRequestsPerSecond = v }, Codec.DOUBLE_OR_NULL),
    FileField("acceptRetryAfter", { it.acceptRetryAfter }, { m, v -> m.acceptRetryAfter = v }, Codec.BOOLEAN),
)

/** A provider built, unsaved, from a file's entry. */
fun providerFrom(node: JsonNode, workspaceId: Long): ModelProvider {
    // Read first so that every later refusal can name the provider.
    val name = required(node, "name", "A model provider")
    // Only a missing key is refused here. A present value, null included, goes to
    // ProviderTypeReader and is cast to ProviderType.
    val type = node.path("type").takeUnless { it.isMissingNode }?.let { ProviderTypeReader(it, "type") as ProviderType }
        ?: throw WorkspaceFileInvalidException("The model provider $name has no type")
    // The endpoint must be non-blank text. Name, type and endpoint are constructor arguments; the
    // remaining fields come from PROVIDER_FIELDS.
    val provider = ModelProvider(workspaceId = workspaceId, name = name, type = type, endpoint = required(node, "endpoint", "The model provider $name"))
    PROVIDER_FIELDS.forEach { it.read(node, provider) }
    return provider
}

fun providerNode(provider: ModelProvider, credentialNeeded: Boolean, into: ObjectNode) {
    into.put("name", provider.name)
    // The type is written outside PROVIDER_FIELDS, since providerFrom reads it separately through
    // ProviderTypeReader.
    ProviderTypeWriter(into, "type", provider.type)
    into.put("endpoint", provider.endpoint)
    PROVIDER_FIELDS.forEach { it.write(provider, into) }
    // Always written, false included.
    into.put("credentialNeeded", credentialNeeded)
}

/** A model of the provider [providerId] ([providerName] in what is refused) built, unsaved, from a file's entry. */
fun modelFrom(node: JsonNode, providerId: Long, providerName: String): LlmModel {
    // Messages name the model as provider and model, e.g. "The model p1 / m1 has no kind".
    val name = required(node, "name", "A model of $providerName")
    // As with a provider's type, only a missing key is refused; null goes to ModelKindReader.
    val kind = node.path("kind").takeUnless { it.isMissingNode }?.let { ModelKindReader(it, "kind") as ModelKind }
        ?: throw WorkspaceFileInvalidException("The model $providerName / $name has no kind")
    // modelId must be non-blank text.
    val model = LlmModel(providerId = providerId, name = name, modelId = required(node, "modelId", "The model $providerName / $name"), kind = kind)
    MODEL_FIELDS.forEach { it.read(node, model) }
    return model
}

/**
 * No credentialNeeded is written for a model; that flag sits only on its provider.
 */
fun modelNode(model: LlmModel, into: ObjectNode) {
    into.put("name", model.name)
    into.put("modelId", model.modelId)
    // The kind is written outside MODEL_FIELDS, since modelFrom reads it separately through
    // ModelKindReader.
    ModelKindWriter(into, "kind", model.kind)
    MODEL_FIELDS.forEach { it.write(model, into) }
}
