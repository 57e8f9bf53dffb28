package io.telrarel.orknux.connector.model

import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Calls a workspace's video models, each served by a stable-diffusion.cpp video server (its
 * `/v1/videos` API): the settings it takes, a clip started from a prompt (and a picture), how far
 * the clip has got, the finished clip, and a clip given up. The server's job id is kept with an
 * `sdcpp:` mark, since that server reports progress only while it samples.
 */
@Service
class ModelVideoClient(
    private val models: LlmModelRepository,
    private val providers: ModelProviderRepository,
    private val limits: ModelCallLimits,
    private val router: ProxyRouter,
    private val json: ObjectMapper,
) {
    /** What a video is asked with; a null setting is left to the server. */
    data class Request(
        val prompt: String,
        val seconds: Int?,
        val size: String?,
        val frames: Int?,
        val fps: Int?,
        val width: Int?,
        val height: Int?,
        val seed: Long?,
        val startImage: ByteArray?,
    )

    sealed interface Started {
        data class Job(val remoteId: String) : Started
        data class Failed(val reason: String) : Started
    }

    sealed interface Polled {
        /** Still waiting or being made: [progress] in percent and the frames sampled so far, where the server says. */
        data class Working(val progress: Int?, val framesDone: Int?, val framesTotal: Int?) : Polled
        /** Made: [framesTotal] is the clip's frames, where the server says. */
        data class Finished(val framesTotal: Int?) : Polled
        data class Failed(val reason: String) : Polled
    }

    sealed interface Fetched {
        class Clip(val bytes: ByteArray, val contentType: String) : Fetched
        data class Failed(val reason: String) : Fetched
    }

    /** The settings [modelId]'s server says the model takes. */
    fun settings(modelId: Long): VideoSettings {
        val (model, provider) = videoModel(modelId) { return VideoSettings.Failed(it) }
        // The model id is URL-encoded, since it goes into the query string.
        val answer = send(model, provider, request(provider, "/videos/settings?model=${encoded(model.modelId)}").GET())
            .getOrElse { return VideoSettings.Failed(it.message.orEmpty()) }
        val listed = answer.path("settings").takeIf { it.isArray }
            ?: return VideoSettings.Failed("${provider.name} did not say which settings ${model.name} takes.")
        return VideoSettings.Taken(listed.values().mapNotNull { setting ->
            val name = setting.path("name").takeIf { it.isString }?.asString() ?: return@mapNotNull null
            // Kinds are matched to the enum names ignoring case. Settings without a string name or
            // with an unknown kind are dropped, not failed.
            val kind = VideoSettingKind.entries.find { it.name.equals(setting.path("kind").asString(""), ignoreCase = true) } ?: return@mapNotNull null
            // `preset` is kept unless it is missing or JSON null. A numeric preset comes through
            // as its text.
            VideoSetting(
                name = name,
                kind = kind,
                choices = setting.path("choices").values().map { it.asString() },
                least = setting.path("least").takeIf { it.isNumber }?.asLong(),
                most = setting.path("most").takeIf { it.isNumber }?.asLong(),
                preset = setting.path("preset").takeIf { !it.isMissingNode && !it.isNull }?.asString(),
            )
        })
    }

    /** Asks [modelId]'s server to start the clip [asked]. */
    fun start(modelId: Long, asked: Request): Started {
        val (model, provider) = videoModel(modelId) { return Started.Failed(it) }
        val body = json.createObjectNode().put("model", model.modelId).put("prompt", asked.prompt)
        // Null settings are left out of the body, so the server's own defaults apply.
        asked.seconds?.let { body.put("seconds", it) }
        asked.size?.let { body.put("size", it) }
        asked.frames?.let { body.put("frames", it) }
        asked.fps?.let { body.put("fps", it) }
        asked.width?.let { body.put("width", it) }
        asked.height?.let { body.put("height", it) }
        asked.seed?.let { body.put("seed", it) }
        asked.startImage?.let { body.put("init_image", Base64.getEncoder().encodeToString(it)) }
        val answer = send(model, provider, request(provider, "/videos").header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofByteArray(json.writeValueAsBytes(body))))
            .getOrElse { return Started.Failed(it.message.orEmpty()) }
        val id = answer.path("id").takeIf { it.isString }?.asString()
            ?: return Started.Failed("${provider.name} started no video.")
        // The mark is added to the id that is kept. `job` strips it again before any call to the
        // server.
        return Started.Job(MARK + id)
    }

    /** How far the clip [remoteId] has got on [modelId]'s server. */
    fun poll(modelId: Long, remoteId: String): Polled {
        val (model, provider) = videoModel(modelId) { return Polled.Failed(it) }
        val answer = send(model, provider, request(provider, "/videos/${job(remoteId)}").GET())
            .getOrElse { return Polled.Failed(it.message.orEmpty()) }
        // Fields that are absent or not numbers give null rather than 0.
        fun number(name: String) = answer.path(name).takeIf { it.isNumber }?.asInt()
        // Any status other than "completed" or "failed", including none at all, counts as still
        // working.
        return when (answer.path("status").asString("")) {
            "completed" -> Polled.Finished(number("frames_total"))
            "failed" -> Polled.Failed(answer.path("error").path("message").asString("${provider.name} could not make the video."))
            else -> Polled.Working(number("progress"), number("frames_done"), number("frames_total"))
        }
    }

    /** The finished clip [remoteId], refused when it is larger than [mostBytes]. */
    fun fetch(modelId: Long, remoteId: String, mostBytes: Long): Fetched {
        val (model, provider) = videoModel(modelId) { return Fetched.Failed(it) }
        val response = try {
            router.client().send(router.authorized(request(provider, "/videos/${job(remoteId)}/content").timeout(limit(model)).GET().build()),
                HttpResponse.BodyHandlers.ofInputStream())
        } catch (failure: Exception) {
            return Fetched.Failed("${provider.name} could not be reached: ${failure.message ?: failure}")
        }
        // `use` closes the stream on every path, including when the status is refused.
        response.body().use { body ->
            if (response.statusCode() != 200) return Fetched.Failed("${provider.name} handed over no video (${response.statusCode()}).")
            // One byte more than allowed is read, so a clip of exactly `mostBytes` passes and a
            // larger one shows as `mostBytes + 1`. The cap keeps the count within what a byte
            // array can hold.
            val bytes = body.readNBytes((mostBytes + 1).coerceAtMost(Int.MAX_VALUE.toLong() - 8).toInt())
            // This is integer division. For example, 150000000 bytes reports 143 MB.
            if (bytes.size > mostBytes) return Fetched.Failed("The video is larger than the ${mostBytes / (1024 * 1024)} MB kept.")
            // When the server names no Content-Type, AVI is assumed.
            return Fetched.Clip(bytes, response.headers().firstValue("Content-Type").orElse("video/x-msvideo"))
        }
    }

    /** Tells [modelId]'s server to give up the clip [remoteId]; a server that cannot be told is left be. */
    fun cancel(modelId: Long, remoteId: String) {
        val (model, provider) = videoModel(modelId) { return }
        // The result is ignored. A failed cancel leaves the clip to the server.
        send(model, provider, request(provider, "/videos/${job(remoteId)}").DELETE())
    }

    private inline fun videoModel(modelId: Long, refuse: (String) -> Nothing): Pair<LlmModel, ModelProvider> {
        val model = models.findByIdOrNull(modelId) ?: refuse("There is no model $modelId.")
        val provider = providers.findByIdOrNull(model.providerId) ?: refuse("${model.name} has no provider.")
        if (!model.enabled) refuse("${model.name} is not enabled.")
        if (model.kind != ModelKind.VIDEO) refuse("${model.name} is not a video model.")
        return model to provider
    }

    /**
     * The `sdcpp:` mark is stripped before the id goes into the path. An id without the mark is
     * used unchanged. The result is URL-encoded so an id cannot change the path.
     */
    private fun job(remoteId: String) = encoded(remoteId.removePrefix(MARK))

    private fun encoded(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    private fun request(provider: ModelProvider, path: String): HttpRequest.Builder = ProviderRequests.builder(provider, path)

    private fun limit(model: LlmModel): Duration = model.answerLimitMinutes?.let { Duration.ofMinutes(it.toLong()) } ?: limits.answer()

    private fun send(model: LlmModel, provider: ModelProvider, builder: HttpRequest.Builder): Result<JsonNode> {
        val response = try {
            router.client().send(router.authorized(builder.timeout(limit(model)).build()), HttpResponse.BodyHandlers.ofString())
        } catch (failure: Exception) {
            return Result.failure(IllegalStateException("${provider.name} could not be reached: ${failure.message ?: failure}"))
        }
        if (response.statusCode() != 200) {
            return Result.failure(IllegalStateException("${provider.name} refused the call (${response.statusCode()}): ${response.body().take(300)}"))
        }
        return runCatching { json.readTree(response.body()) }
            .recoverCatching { throw IllegalStateException("${provider.name} answered something that is not JSON.") }
    }

    private companion object {
        /** Marks a job id as one a stable-diffusion.cpp server gave. */
        const val MARK = "sdcpp:"
    }
}
