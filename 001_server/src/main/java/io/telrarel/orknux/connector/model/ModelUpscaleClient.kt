package io.telrarel.orknux.connector.model

import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Calls a workspace's upscale models, each a Stable Diffusion WebUI (its `/sdapi/v1` API): the
 * upscalers and checkpoints it offers, a picture made larger (`extra-single-image`) or lightly
 * redrawn (`img2img`), and how far the picture it is working on has got.
 */
@Service
class ModelUpscaleClient(
    private val models: LlmModelRepository,
    private val providers: ModelProviderRepository,
    private val limits: ModelCallLimits,
    private val router: ProxyRouter,
    private val json: ObjectMapper,
) {
    sealed interface Checkpoints {
        data class Offered(val titles: List<String>, val preferred: String?) : Checkpoints
        data class Failed(val reason: String) : Checkpoints
    }

    sealed interface Algorithms {
        data class Offered(val names: List<String>, val preferred: String) : Algorithms
        data class Failed(val reason: String) : Algorithms
    }

    sealed interface Upscaled {
        class Picture(val bytes: ByteArray) : Upscaled
        data class Failed(val reason: String) : Upscaled
    }

    /** How far the server's current picture has got (0 to 1) and its own guess of the seconds left. */
    data class Progress(val done: Double, val secondsLeft: Double?)

    /** The checkpoints [modelId]'s server has, and the one it has loaded. */
    fun checkpoints(modelId: Long): Checkpoints {
        val (model, provider) = upscaleModel(modelId) { return Checkpoints.Failed(it) }
        val listed = get(model, provider, "/sdapi/v1/sd-models").getOrElse { return Checkpoints.Failed(it.message.orEmpty()) }
        /**
         * A failed or odd options call does not fail the listing. It only leaves `preferred` null.
         */
        val loaded = get(model, provider, "/sdapi/v1/options").getOrNull()?.path("sd_model_checkpoint")?.takeIf { it.isString }?.asString()
        return Checkpoints.Offered(listed.values().mapNotNull { it.path("title").takeIf(JsonNode::isString)?.asString() }, loaded)
    }

    /** The upscalers [modelId]'s server offers; the model's own name is the one preferred. */
    fun algorithms(modelId: Long): Algorithms {
        val (model, provider) = upscaleModel(modelId) { return Algorithms.Failed(it) }
        val listed = get(model, provider, "/sdapi/v1/upscalers").getOrElse { return Algorithms.Failed(it.message.orEmpty()) }
        // The "None" entry is dropped from the names.
        val names = listed.values().mapNotNull { it.path("name").takeIf(JsonNode::isString)?.asString() }.filter { it != "None" }
        return Algorithms.Offered(names, model.modelId)
    }

    /** [image] made [scale] times larger by [algorithm], else by the model's own upscaler. */
    fun upscale(modelId: Long, image: ByteArray, scale: Double, algorithm: String?): Upscaled {
        val (model, provider) = upscaleModel(modelId) { return Upscaled.Failed(it) }
        // The image goes as base64 text. With `resize_mode` 0, the size follows `upscaling_resize`
        // as a factor, e.g. 2.0 on 512×512 gives 1024×1024.
        val asked = json.createObjectNode()
            .put("image", Base64.getEncoder().encodeToString(image))
            .put("resize_mode", 0)
            .put("upscaling_resize", scale)
            .put("upscaler_1", algorithm ?: model.modelId)
        val answer = post(model, provider, "/sdapi/v1/extra-single-image", asked).getOrElse { return Upscaled.Failed(it.message.orEmpty()) }
        return pictureOf(answer.path("image"), provider)
    }

    /**
     * [image] lightly redrawn at [width] by [height] after [prompt], changed no more than
     * [strength] (0 to 1) allows, with [checkpoint] loaded where one is named.
     */
    fun harmonize(
        modelId: Long,
        image: ByteArray,
        prompt: String,
        negativePrompt: String?,
        strength: Double,
        checkpoint: String?,
        width: Int,
        height: Int,
    ): Upscaled {
        val (model, provider) = upscaleModel(modelId) { return Upscaled.Failed(it) }
        val asked = json.createObjectNode()
            .put("prompt", prompt)
            .put("negative_prompt", negativePrompt.orEmpty())
            .put("denoising_strength", strength)
            .put("width", width)
            .put("height", height)
        asked.putArray("init_images").add(Base64.getEncoder().encodeToString(image))
        // `override_settings` is sent only when a checkpoint is named. Otherwise the server keeps
        // the one it has loaded.
        checkpoint?.let { asked.putObject("override_settings").put("sd_model_checkpoint", it) }
        val answer = post(model, provider, "/sdapi/v1/img2img", asked).getOrElse { return Upscaled.Failed(it.message.orEmpty()) }
        // img2img answers an array of pictures, and only the first is taken.
        return pictureOf(answer.path("images").path(0), provider)
    }

    /** How far [modelId]'s server has got with what it is drawing; null where it cannot say. */
    fun progress(modelId: Long): Progress? {
        val (model, provider) = upscaleModel(modelId) { return null }
        // `skip_current_image` keeps the preview picture out of the answer. A failed call or a
        // non-numeric `progress` gives null.
        val said = get(model, provider, "/sdapi/v1/progress?skip_current_image=true").getOrNull() ?: return null
        val done = said.path("progress").takeIf { it.isNumber }?.asDouble() ?: return null
        return Progress(done, said.path("eta_relative").takeIf { it.isNumber }?.asDouble())
    }

    /**
     * Inline so that each caller's `refuse` can return straight out of that caller. The checks run
     * in order: no model, no provider, not enabled, wrong kind. The first one that fails gives the
     * reason.
     */
    private inline fun upscaleModel(modelId: Long, refuse: (String) -> Nothing): Pair<LlmModel, ModelProvider> {
        val model = models.findByIdOrNull(modelId) ?: refuse("There is no model $modelId.")
        val provider = providers.findByIdOrNull(model.providerId) ?: refuse("${model.name} has no provider.")
        if (!model.enabled) refuse("${model.name} is not enabled.")
        if (model.kind != ModelKind.UPSCALE) refuse("${model.name} is not an upscale model.")
        return model to provider
    }

    private fun pictureOf(encoded: JsonNode, provider: ModelProvider): Upscaled {
        if (!encoded.isString) return Upscaled.Failed("${provider.name} answered no picture.")
        // `substringAfter` returns the whole string when there is no "base64," in it. So both a
        // data URL and bare base64 decode. Bytes that do not decode give Failed rather than an
        // exception.
        return runCatching { Base64.getDecoder().decode(encoded.asString().substringAfter("base64,")) }.getOrNull()
            ?.let { Upscaled.Picture(it) } ?: Upscaled.Failed("${provider.name} answered a picture that could not be read.")
    }

    private fun get(model: LlmModel, provider: ModelProvider, path: String): Result<JsonNode> =
        send(model, provider, request(provider, path).GET())

    private fun post(model: LlmModel, provider: ModelProvider, path: String, body: JsonNode): Result<JsonNode> =
        send(model, provider, request(provider, path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofByteArray(json.writeValueAsBytes(body))))

    /** The WebUI's address for [path]: its own root, not under `/v1`. */
    private fun request(provider: ModelProvider, path: String): HttpRequest.Builder {
        val builder = HttpRequest.newBuilder(URI.create(provider.endpoint.trim().trimEnd('/').removeSuffix("/v1") + path))
        // A token is sent only when the provider uses bearer auth and its secret is not blank.
        // Otherwise no Authorization header is set.
        provider.secret?.takeIf { it.isNotBlank() && provider.authMethod == ProviderAuthMethod.BEARER }?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    private fun send(model: LlmModel, provider: ModelProvider, builder: HttpRequest.Builder): Result<JsonNode> {
        // The model's own limit in minutes wins. Otherwise the shared answer limit applies.
        val limit = model.answerLimitMinutes?.let { Duration.ofMinutes(it.toLong()) } ?: limits.answer()
        val response = try {
            router.client().send(router.authorized(builder.timeout(limit).build()), HttpResponse.BodyHandlers.ofString())
        } catch (failure: Exception) {
            return Result.failure(IllegalStateException("${provider.name} could not be reached: ${failure.message ?: failure}"))
        }
        // Only 200 counts as an answer. Any other status fails, with at most 300 characters of its
        // body in the reason.
        if (response.statusCode() != 200) {
            return Result.failure(IllegalStateException("${provider.name} refused the call (${response.statusCode()}): ${response.body().take(300)}"))
        }
        // A body that does not parse becomes a failure with a readable reason, not the parser's
        // own.
        return runCatching { json.readTree(response.body()) }
            .recoverCatching { throw IllegalStateException("${provider.name} answered something that is not JSON.") }
    }
}
