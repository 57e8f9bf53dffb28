package io.telrarel.orknux.connector.model

import io.telrarel.orknux.connector.ConnectionKnob
import io.telrarel.orknux.connector.ConnectionTuning
import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.io.InputStream
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * Calls a workspace's chat models: one call is one request to the model's provider, in the chat
 * protocol the provider speaks - OpenAI's chat completions (llama.cpp's server speaks it, with its
 * `timings` and prompt progress) or Anthropic's messages - whole or streamed.
 *
 * Around each call it keeps what the model and the installation set: a model that is off, or has
 * used up its token quota or its requests for the minute, is refused; a model with a throttle rate
 * is held until the call keeps to it (never longer than the tuned longest hold); a provider's 429
 * is waited out, as its `Retry-After` says where the model accepts it, else by the installation's
 * backoff, a tuned number of times and never longer than the tuned longest wait; and an answer may
 * take no longer than the model's answer limit, else the installation's. The tokens of every
 * answered call are kept against the model, for its quota and its usage.
 */
@Service
class ModelChatClient(
    private val models: LlmModelRepository,
    private val providers: ModelProviderRepository,
    private val usage: ModelUsageRepository,
    private val limits: ModelCallLimits,
    private val backoff: RateLimitBackoff,
    private val router: ProxyRouter,
    private val json: ObjectMapper,
    private val tuning: ConnectionTuning,
) {

    /** The starts and token counts of each model's recent calls, for its requests per minute and its throttle. */
    private val paces = ConcurrentHashMap<Long, Pace>()

    /**
     * One call of [modelId] on [turns], offering [tools]. [hangup] ends it early; [brief] says how
     * it is to be answered; [reading] hears how far a provider that reports it has read the prompt,
     * [piece] each piece of the answer as it comes (the call is then streamed), and [thinking] each piece
     * of the model's reasoning as it comes.
     */
    fun complete(
        modelId: Long,
        turns: List<ChatTurn>,
        tools: List<ToolSpec> = emptyList(),
        hangup: Hangup? = null,
        brief: Brief? = null,
        reading: ((PromptProgress) -> Unit)? = null,
        piece: ((String) -> Unit)? = null,
        thinking: ((String) -> Unit)? = null,
    ): ChatCompletion = call(modelId, turns, tools, hangup, brief ?: Brief(), reading, piece, thinking)

    /** One call of [modelId] on [turns], streamed: each piece of the answer goes to [piece] as it comes. */
    fun stream(
        modelId: Long,
        turns: List<ChatTurn>,
        hangup: Hangup? = null,
        piece: (String) -> Unit,
    ): ChatCompletion = call(modelId, turns, emptyList(), hangup, Brief(streaming = true), null, piece)

    /** How the model's provider takes tools loaded mid-conversation. */
    fun toolLoading(modelId: Long?): ToolLoading {
        // An unknown or null model gives no provider: every tool is offered and loaded tools are
        // not joined.
        val provider = modelId?.let { models.findByIdOrNull(it) }?.let { providers.findByIdOrNull(it.providerId) }
        return ToolLoading(
            offersAll = provider?.toolCap == null,
            // llama.cpp keeps the prompt it has read only while the tool list stays as it was.
            joinsLoaded = provider != null && provider.type != ProviderType.LLAMA_CPP,
            type = provider?.type,
        )
    }

    /** The most tools one request to the model's provider may carry, or null for no cap. */
    fun toolLimit(modelId: Long): Int? =
        models.findByIdOrNull(modelId)?.let { providers.findByIdOrNull(it.providerId) }?.toolCap

    /** What a transcription came to: the words heard, or why there are none. */
    sealed interface Transcribed {
        data class Heard(val text: String) : Transcribed
        data class Failed(val reason: String) : Transcribed
    }

    /** What a speech call came to: the sound and its type, or why there is none. */
    sealed interface Spoken {
        data class Sound(val bytes: ByteArray, val contentType: String) : Spoken
        data class Failed(val reason: String) : Spoken
    }

    /**
     * The words [modelId] (a transcription model) hears in [audio], through the provider's
     * `/audio/transcriptions` (OpenAI's form: the file and the model, as multipart).
     */
    fun transcribe(modelId: Long, audio: ByteArray, filename: String, contentType: String): Transcribed {
        val (model, provider) = voiceModel(modelId, ModelKind.TRANSCRIPTION) { return Transcribed.Failed(it) }
        val boundary = "orknux-${System.nanoTime()}"
        val body = java.io.ByteArrayOutputStream()
        fun part(head: String, content: ByteArray) {
            body.write("--$boundary\r\n$head\r\n\r\n".toByteArray())
            body.write(content)
            body.write("\r\n".toByteArray())
        }
        part("Content-Disposition: form-data; name=\"model\"", model.modelId.toByteArray())
        part("Content-Disposition: form-data; name=\"response_format\"", "json".toByteArray())
        // Quotes are dropped from the file name so it cannot end the quoted filename early.
        part(
            "Content-Disposition: form-data; name=\"file\"; filename=\"${filename.replace("\"", "")}\"\r\nContent-Type: $contentType",
            audio,
        )
        // The closing boundary ends the multipart body.
        body.write("--$boundary--\r\n".toByteArray())
        val answer = voiceCall(model, provider, "/audio/transcriptions", "multipart/form-data; boundary=$boundary", body.toByteArray())
            .getOrElse { return Transcribed.Failed(it.message.orEmpty()) }
        // A body that is not JSON, or has no string text, is a failed transcription.
        val text = runCatching { json.readTree(answer.body()).path("text") }.getOrNull()
            ?.takeIf { it.isString }?.asString()
            ?: return Transcribed.Failed("${provider.name} answered no text.")
        return Transcribed.Heard(text.trim())
    }

    /**
     * [text] spoken by [modelId] (a speech model) at [speed] (1 its own pace), through the
     * provider's `/audio/speech` (OpenAI's form), as a WAV.
     */
    fun speak(modelId: Long, text: String, speed: Double? = null): Spoken {
        val (model, provider) = voiceModel(modelId, ModelKind.SPEECH) { return Spoken.Failed(it) }
        val asked = json.createObjectNode()
            .put("model", model.modelId)
            .put("input", text)
            .put("voice", DEFAULT_VOICE)
            .put("response_format", "wav")
        // With no speed, the provider's default holds.
        speed?.let { asked.put("speed", it) }
        val answer = voiceCall(model, provider, "/audio/speech", "application/json", json.writeValueAsBytes(asked))
            .getOrElse { return Spoken.Failed(it.message.orEmpty()) }
        // Parameters such as a charset are cut from the type; a missing header is taken as WAV.
        val type = answer.headers().firstValue("Content-Type").orElse("audio/wav").substringBefore(';').trim()
        return Spoken.Sound(answer.body(), type)
    }

    /** The enabled model [modelId] of [kind] and its provider; else [refuse] is handed why not. */
    private inline fun voiceModel(modelId: Long, kind: ModelKind, refuse: (String) -> Nothing): Pair<LlmModel, ModelProvider> {
        val model = models.findByIdOrNull(modelId) ?: refuse("There is no model $modelId.")
        val provider = providers.findByIdOrNull(model.providerId) ?: refuse("${model.name} has no provider.")
        if (!model.enabled) refuse("${model.name} is not enabled.")
        if (model.kind != kind) refuse("${model.name} is not a ${kind.name.lowercase()} model.")
        // Voice calls keep to the token quota but are not paced and record no usage.
        quotaSpent(model)?.let { refuse(it) }
        return model to provider
    }

    /** One request of a speech or transcription call; its answer when the provider took it. */
    private fun voiceCall(model: LlmModel, provider: ModelProvider, path: String, type: String, body: ByteArray): Result<HttpResponse<ByteArray>> {
        // The answer limit becomes the request's HTTP timeout; when it runs out the call fails as
        // unreachable.
        val limit = model.answerLimitMinutes?.let { Duration.ofMinutes(it.toLong()) } ?: limits.answer()
        val request = router.authorized(
            ProviderRequests.builder(provider, path)
                .header("Content-Type", type)
                .timeout(limit)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build(),
        )
        val response = try {
            router.client().send(request, HttpResponse.BodyHandlers.ofByteArray())
        } catch (failure: Exception) {
            return Result.failure(IllegalStateException("${provider.name} could not be reached: ${failure.message ?: failure}"))
        }
        // Only 200 is taken; a 429 is not retried here.
        if (response.statusCode() != 200) {
            return Result.failure(
                IllegalStateException("${provider.name} refused the call (${response.statusCode()}): ${errorOf(String(response.body()))}"),
            )
        }
        return Result.success(response)
    }

    private fun call(
        modelId: Long,
        turns: List<ChatTurn>,
        tools: List<ToolSpec>,
        hangup: Hangup?,
        brief: Brief,
        reading: ((PromptProgress) -> Unit)?,
        piece: ((String) -> Unit)?,
        thinking: ((String) -> Unit)? = null,
    ): ChatCompletion {
        val model = models.findByIdOrNull(modelId) ?: return ChatCompletion.Failed("There is no model $modelId.")
        val provider = providers.findByIdOrNull(model.providerId)
            ?: return ChatCompletion.Failed("${model.name} has no provider.")
        if (!model.enabled) return ChatCompletion.Failed("${model.name} is not enabled.")
        if (model.kind != ModelKind.CHAT) return ChatCompletion.Failed("${model.name} is not a chat model.")
        // A provider with no chat protocol serves no chat models.
        val api = provider.api ?: return ChatCompletion.Failed("${provider.name} serves no chat models.")
        // The quota and the requests per minute refuse the call; only the throttle holds it.
        quotaSpent(model)?.let { return ChatCompletion.Failed(it) }
        // One Pace per model for the service's whole life, shared by concurrent calls.
        val pace = paces.computeIfAbsent(modelId) { Pace() }
        pace.refusal(model)?.let { return ChatCompletion.Failed(it) }
        // The hold comes before the call's timer starts, so it does not use up the answer limit.
        if (!held(pace.hold(model, longestHold()), hangup)) return hungUp(hangup, Said())

        // A listener makes the call streamed even when the brief does not ask for it.
        val streamed = brief.streaming || reading != null || piece != null
        val body = when (api) {
            ChatApi.CHAT_COMPLETIONS -> completionsBody(model, provider, turns, tools, brief, streamed, reading != null)
            ChatApi.MESSAGES -> messagesBody(model, turns, tools, brief, streamed)
        }
        val path = if (api == ChatApi.MESSAGES) "/messages" else "/chat/completions"
        val answerLimit = model.answerLimitMinutes?.let { Duration.ofMinutes(it.toLong()) } ?: limits.answer()
        val started = System.nanoTime()
        // One deadline covers the whole call, so 429 waits and retries spend the same answer
        // limit; a retry never gets a fresh one.
        val deadline = started + answerLimit.toNanos()
        // Counted once per call, before any retry, so retries after a 429 do not use up the
        // model's requests per minute.
        pace.started()

        var attempt = 0
        while (true) {
            val request = router.authorized(
                ProviderRequests.builder(provider, path)
                    .header("Content-Type", "application/json")
                    .header("Accept", if (streamed) "text/event-stream" else "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
                    .build(),
            )
            val response = try {
                val pending = router.client().sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                while (!pending.isDone && hangup?.hungUp != true && System.nanoTime() < deadline) {
                    // A timed get, so the hang-up and the deadline are looked at every POLL. Its
                    // timeout, and a failed request, are left to the loop and the get below.
                    runCatching { pending.get(POLL.toMillis(), TimeUnit.MILLISECONDS) }
                        .onFailure { if (it is InterruptedException) { pending.cancel(true); throw it } }
                }
                if (!pending.isDone) {
                    pending.cancel(true)
                    if (hangup?.hungUp == true) return hungUp(hangup, Said())
                    return ChatCompletion.Failed("${model.name} took longer than ${answerLimit.toMinutes()} minutes to answer.")
                }
                pending.get()
            } catch (failure: Exception) {
                // A failed request comes out of get() wrapped in an ExecutionException; its cause
                // carries the real message.
                return ChatCompletion.Failed("${provider.name} could not be reached: ${(failure.cause ?: failure).let { it.message ?: it }}")
            }
            if (response.statusCode() == TOO_MANY_REQUESTS) {
                // Closed before waiting, so the answer's connection is not held through the wait.
                response.body().close()
                attempt++
                val said = response.headers().firstValue("Retry-After").orElse(null)?.trim()?.toLongOrNull()
                val wait = if (model.acceptRetryAfter && said != null) Duration.ofSeconds(said) else backoff.unsaid()
                val longest = Duration.ofSeconds(tuning.valueOf(ConnectionKnob.RETRY_AFTER_LONGEST_SECONDS).toLong())
                // A zero longest wait turns retrying off. Each 429 counts one attempt: with 3
                // attempts tuned, the fourth 429 fails the call, as does any wait beyond the
                // longest.
                if (attempt > tuning.valueOf(ConnectionKnob.RETRY_AFTER_ATTEMPTS) || wait > longest || longest.isZero) {
                    return ChatCompletion.Failed("${provider.name} is limiting its rate and asks to wait ${wait.seconds} s.")
                }
                if (!held(wait, hangup)) return hungUp(hangup, Said())
                continue
            }
            val said = Said()
            val lines = Lines(response.body())
            if (response.statusCode() != 200) {
                val text = lines.all(deadline, hangup)?.joinToString("\n").orEmpty()
                return ChatCompletion.Failed("${provider.name} refused the call (${response.statusCode()}): ${errorOf(text)}")
            }
            val failure = try {
                if (streamed) {
                    readStream(api, lines, deadline, hangup, said, reading, piece, thinking)
                        ?: lines.broken?.let { "the stream broke off: ${it.message ?: it}" }
                } else {
                    // Null here means reading stopped for a hang-up or the deadline, which the
                    // checks below report.
                    lines.all(deadline, hangup)?.let { readWhole(api, it.joinToString("\n"), said) }
                }
            } finally {
                // In finally, so the body is closed even when parsing throws.
                lines.close()
            }
            // A hang-up is reported before the deadline. Both checks are needed because the line
            // readers give null alike at the end, on a hang-up and past the deadline, and no
            // failure is then reported.
            if (hangup?.hungUp == true) return hungUp(hangup, said)
            if (System.nanoTime() > deadline) {
                return ChatCompletion.Failed("${model.name} took longer than ${answerLimit.toMinutes()} minutes to answer.")
            }
            failure?.let { return ChatCompletion.Failed("${provider.name} failed: $it") }
            // Counts from before the first attempt, so 429 waits are in it and the throttle hold
            // is not.
            val millis = (System.nanoTime() - started) / 1_000_000
            return completed(model, pace, said, brief, millis)
        }
    }

    /** The completion of what the provider [said]; its tokens are kept against the model. */
    private fun completed(model: LlmModel, pace: Pace, said: Said, brief: Brief, millis: Long): ChatCompletion {
        // Only a leading <think> block is cut, and only when the brief asks for reasoning; pieces
        // already streamed are not changed.
        val content = if (brief.reasoning) said.content.toString().replace(THINKING, "") else said.content.toString()
        // A provider that reports no tokens leaves nothing against the quota or the token
        // throttle.
        if (said.input > 0 || said.output > 0) {
            usage.save(ModelUsage(modelId = requireNotNull(model.id), inputTokens = said.input, cachedInputTokens = said.cached,
                cacheWriteTokens = said.written, outputTokens = said.output))
            pace.spent(said.input + said.output)
        }
        val calls = said.calls.values.map { ToolCall(it.id, it.name, it.arguments.toString().ifBlank { "{}" }) }
        val reasoning = said.reasoning.toString().ifEmpty { null }
        if (calls.isNotEmpty()) {
            val turn = ChatTurn("assistant", content, asked = calls, reasoning = reasoning)
            return ChatCompletion.CalledTools(turn, calls, said.input, said.output, said.cached, said.written, millis, said.timings)
        }
        return ChatCompletion.Answered(content, said.input, said.output, said.cached, said.written, millis, said.timings, reasoning)
    }

    private fun hungUp(hangup: Hangup?, said: Said): ChatCompletion =
        if (hangup?.ordinarily == true && said.content.isNotEmpty()) {
            ChatCompletion.Answered(said.content.toString(), said.input, said.output, said.cached, said.written)
        } else {
            ChatCompletion.Failed("The call was hung up.")
        }

    /** Why the model may not be called now for its token quota, or null when it may. */
    private fun quotaSpent(model: LlmModel): String? {
        val limit = model.tokenLimit ?: return null
        // A quota with no interval is a daily one.
        val interval = model.resetInterval ?: ResetInterval.DAILY
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Tokens since the start of the current interval, by the server's time zone.
        val used = usage.tokensSince(requireNotNull(model.id), interval.start(today).atStartOfDay(zone).toOffsetDateTime())
        // Checked before the call, so the call that crosses the limit is still made; only the next
        // is refused.
        if (used < limit) return null
        return "${model.name} has used its quota of ${limit.toLong()} tokens (${interval.name.lowercase()}); " +
            "it starts over on ${interval.next(today)}."
    }

    private fun longestHold(): Duration =
        Duration.ofSeconds(tuning.valueOf(ConnectionKnob.THROTTLE_LONGEST_DELAY_SECONDS).toLong())

    /** Waits [wait] out, or until [hangup] hangs up; false when it did. */
    private fun held(wait: Duration, hangup: Hangup?): Boolean {
        val until = System.nanoTime() + wait.toNanos()
        while (System.nanoTime() < until) {
            if (hangup?.hungUp == true) return false
            // Sleeps at most one POLL and at least 1 ns, so a hang-up is seen within 100 ms.
            Thread.sleep(Duration.ofNanos(minOf(POLL.toNanos(), until - System.nanoTime()).coerceAtLeast(1)))
        }
        // A zero or negative wait returns at once, false only when already hung up.
        return hangup?.hungUp != true
    }

    // --- OpenAI's chat completions, as llama.cpp's server speaks them -----------------------------

    private fun completionsBody(
        model: LlmModel,
        provider: ModelProvider,
        turns: List<ChatTurn>,
        tools: List<ToolSpec>,
        brief: Brief,
        streamed: Boolean,
        progress: Boolean,
    ): ObjectNode {
        val body = json.createObjectNode()
        body.put("model", model.modelId)
        val messages = body.putArray("messages")
        turns.forEach { turn ->
            val message = messages.addObject()
            when {
                // A turn with a call id is sent as a tool result whatever else it holds; a turn
                // that asked for tools sends no images.
                turn.toolCallId != null -> message.put("role", "tool").put("tool_call_id", turn.toolCallId).put("content", turn.content)
                turn.asked.isNotEmpty() -> {
                    message.put("role", "assistant").put("content", turn.content)
                    val calls = message.putArray("tool_calls")
                    turn.asked.forEach { call ->
                        val called = calls.addObject().put("id", call.id).put("type", "function")
                        called.putObject("function").put("name", call.name).put("arguments", call.arguments)
                    }
                }
                turn.images.isNotEmpty() -> {
                    message.put("role", turn.role)
                    val parts = message.putArray("content")
                    // An empty text part is left out, so an image-only turn sends its images
                    // alone.
                    if (turn.content.isNotEmpty()) parts.addObject().put("type", "text").put("text", turn.content)
                    turn.images.forEach { parts.addObject().put("type", "image_url").putObject("image_url").put("url", it) }
                }
                else -> message.put("role", turn.role).put("content", turn.content)
            }
        }
        if (tools.isNotEmpty()) {
            val offered = body.putArray("tools")
            tools.forEach { tool ->
                val function = offered.addObject().put("type", "function").putObject("function")
                function.put("name", tool.name).put("description", tool.description)
                function.set("parameters", parameters(tool))
            }
        }
        brief.maxTokens?.let { body.put("max_tokens", it) }
        if (brief.jsonOutput) body.putObject("response_format").put("type", "json_object")
        brief.effort?.let { body.put("reasoning_effort", it) }
        body.put("stream", streamed)
        // Without include_usage a streamed answer reports no tokens, and none would be kept
        // against the model.
        if (streamed) body.putObject("stream_options").put("include_usage", true)
        // Only llama.cpp's server is asked for return_progress, and only when something hears the
        // progress.
        if (progress && provider.type == ProviderType.LLAMA_CPP) body.put("return_progress", true)
        return body
    }

    /** A tool's parameters as the JSON schema of an object. */
    private fun parameters(tool: ToolSpec): ObjectNode {
        val schema = json.createObjectNode().put("type", "object")
        val properties = schema.putObject("properties")
        tool.parameters.forEach { parameter ->
            properties.set(parameter.name, json.valueToTree<ObjectNode>(parameter.declared()))
        }
        val required = schema.putArray("required")
        // Always present, empty when no parameter is required.
        tool.parameters.filter { it.required }.forEach { required.add(it.name) }
        return schema
    }

    private fun readWhole(api: ChatApi, text: String, said: Said): String? {
        val answer = json.readTree(text)
        if (api == ChatApi.MESSAGES) {
            answer.path("content").values().forEachIndexed { index, block -> messagesBlock(index, block, said) }
            messagesUsage(answer.path("usage"), said)
            return null
        }
        val message = answer.path("choices").path(0).path("message")
        message.path("content").takeIf { it.isString }?.let { said.content.append(it.asString()) }
        message.path("reasoning_content").takeIf { it.isString }?.let { said.reasoning.append(it.asString()) }
        // Calls are keyed by their place in the list, the key streamed calls use too.
        message.path("tool_calls").values().forEachIndexed { index, call ->
            val held = said.calls.getOrPut(index) { Called() }
            held.id = call.path("id").asString(held.id)
            held.name = call.path("function").path("name").asString(held.name)
            held.arguments.append(call.path("function").path("arguments").asString(""))
        }
        completionsUsage(answer, said)
        return null
    }

    private fun completionsUsage(chunk: JsonNode, said: Said) {
        val used = chunk.path("usage")
        if (used.isObject) {
            // An absent field keeps the count already read, since only some streamed chunks carry
            // usage.
            said.input = used.path("prompt_tokens").asLong(said.input)
            said.output = used.path("completion_tokens").asLong(said.output)
            said.cached = used.path("prompt_tokens_details").path("cached_tokens").asLong(said.cached)
        }
        val timings = chunk.path("timings")
        if (timings.isObject) {
            // llama.cpp's timings give cache_n; it is used only when usage gave no cached count.
            if (said.cached == 0L) said.cached = timings.path("cache_n").asLong(0)
            said.timings = ModelTimings(
                promptTokens = timings.get("prompt_n")?.asLong(),
                promptMillis = timings.get("prompt_ms")?.asDouble(),
                promptPerSecond = timings.get("prompt_per_second")?.asDouble(),
                generatedTokens = timings.get("predicted_n")?.asLong(),
                generatedMillis = timings.get("predicted_ms")?.asDouble(),
                generatedPerSecond = timings.get("predicted_per_second")?.asDouble(),
            )
        }
    }

    /** Reads a server-sent event stream; a failure the stream reports comes back as its text. */
    private fun readStream(
        api: ChatApi,
        lines: Lines,
        deadline: Long,
        hangup: Hangup?,
        said: Said,
        reading: ((PromptProgress) -> Unit)?,
        piece: ((String) -> Unit)?,
        thinking: ((String) -> Unit)?,
    ): String? {
        while (true) {
            val line = lines.next(deadline, hangup) ?: return null
            // Event names, comments and blank lines are skipped; only data lines carry chunks.
            if (!line.startsWith("data:")) continue
            val data = line.removePrefix("data:").trim()
            if (data == "[DONE]") return null
            // A data line that is not JSON is passed over, not taken as a failure.
            val chunk = runCatching { json.readTree(data) }.getOrNull() ?: continue
            if (chunk.has("error")) return errorOf(data)
            if (api == ChatApi.MESSAGES) {
                messagesEvent(chunk, said, piece, thinking)?.let { return it }
                continue
            }
            chunk.path("prompt_progress").takeIf { it.isObject }?.let { progress ->
                reading?.invoke(PromptProgress(progress.path("total").asLong(), progress.path("cache").asLong(), progress.path("processed").asLong()))
            }
            val delta = chunk.path("choices").path(0).path("delta")
            // Empty pieces are not handed on.
            delta.path("content").takeIf { it.isString && it.asString().isNotEmpty() }?.asString()?.let {
                said.content.append(it)
                piece?.invoke(it)
            }
            delta.path("reasoning_content").takeIf { it.isString }?.asString()?.let {
                said.reasoning.append(it)
                thinking?.invoke(it)
            }
            delta.path("tool_calls").values().forEach { call ->
                val held = said.calls.getOrPut(call.path("index").asInt(said.calls.size)) { Called() }
                call.path("id").takeIf { it.isString }?.let { held.id = it.asString() }
                call.path("function").path("name").takeIf { it.isString }?.let { held.name = it.asString() }
                call.path("function").path("arguments").takeIf { it.isString }?.let { held.arguments.append(it.asString()) }
            }
            completionsUsage(chunk, said)
        }
    }

    // --- Anthropic's messages --------------------------------------------------------------------

    private fun messagesBody(model: LlmModel, turns: List<ChatTurn>, tools: List<ToolSpec>, brief: Brief, streamed: Boolean): ObjectNode {
        val body = json.createObjectNode()
        body.put("model", model.modelId)
        // A brief that sets no limit asks for MESSAGES_MAX_TOKENS.
        body.put("max_tokens", brief.maxTokens ?: MESSAGES_MAX_TOKENS)
        // Anthropic's messages take the system prompt apart from the turns, so all system turns
        // are joined into one. A system turn with a call id is a tool result and stays among the
        // turns.
        turns.filter { it.role == "system" && it.toolCallId == null }.joinToString("\n\n") { it.content }
            .takeIf { it.isNotEmpty() }?.let { body.put("system", it) }
        val messages = body.putArray("messages")
        var results: ArrayNode? = null
        turns.filterNot { it.role == "system" && it.toolCallId == null }.forEach { turn ->
            if (turn.toolCallId != null) {
                // Results of one round's calls go back together, in one user message.
                val held = results ?: messages.addObject().put("role", "user").putArray("content").also { results = it }
                held.addObject().put("type", "tool_result").put("tool_use_id", turn.toolCallId).put("content", turn.content)
                return@forEach
            }
            // Any other turn closes the round, so later results open a new user message.
            results = null
            // Every role but assistant is sent as user.
            val message = messages.addObject().put("role", if (turn.role == "assistant") "assistant" else "user")
            if (turn.asked.isEmpty() && turn.images.isEmpty()) {
                message.put("content", turn.content)
                return@forEach
            }
            val blocks = message.putArray("content")
            turn.images.forEach { image ->
                val source = blocks.addObject().put("type", "image").putObject("source").put("type", "base64")
                // Images are data URLs: from data:image/png;base64,... the media type is image/png
                // and the data is what follows base64,.
                source.put("media_type", image.substringAfter("data:").substringBefore(';'))
                source.put("data", image.substringAfter("base64,"))
            }
            if (turn.content.isNotEmpty()) blocks.addObject().put("type", "text").put("text", turn.content)
            turn.asked.forEach { call ->
                val use = blocks.addObject().put("type", "tool_use").put("id", call.id).put("name", call.name)
                // Arguments that are not a JSON object go as an empty input.
                use.set("input", runCatching { json.readTree(call.arguments) }.getOrNull()?.takeIf { it.isObject } ?: json.createObjectNode())
            }
        }
        if (tools.isNotEmpty()) {
            val offered = body.putArray("tools")
            tools.forEach { tool ->
                offered.addObject().put("name", tool.name).put("description", tool.description).set("input_schema", parameters(tool))
            }
        }
        body.put("stream", streamed)
        return body
    }

    private fun messagesBlock(index: Int, block: JsonNode, said: Said) {
        // In a whole answer a tool_use is keyed by its place among all content blocks; its input
        // is written back as the call's arguments.
        when (block.path("type").asString("")) {
            "text" -> said.content.append(block.path("text").asString(""))
            "thinking" -> said.reasoning.append(block.path("thinking").asString(""))
            "tool_use" -> said.calls[index] = Called(block.path("id").asString(""), block.path("name").asString(""))
                .also { it.arguments.append(json.writeValueAsString(block.path("input"))) }
        }
    }

    private fun messagesUsage(used: JsonNode, said: Said) {
        if (!used.isObject) return
        said.cached = used.path("cache_read_input_tokens").asLong(said.cached)
        said.written = used.path("cache_creation_input_tokens").asLong(said.written)
        // Anthropic counts cache reads and writes apart from input_tokens; adding them makes the
        // input the whole prompt. E.g. 20 input, 1000 read and 300 written give 1320. The cache
        // counts are set first so the sum uses this event's values.
        used.get("input_tokens")?.let { said.input = it.asLong() + said.cached + said.written }
        said.output = used.path("output_tokens").asLong(said.output)
    }

    /** Takes one streamed event in; a failure it reports comes back as its text. */
    private fun messagesEvent(event: JsonNode, said: Said, piece: ((String) -> Unit)?, thinking: ((String) -> Unit)?): String? {
        when (event.path("type").asString("")) {
            "message_start" -> messagesUsage(event.path("message").path("usage"), said)
            "content_block_start" -> {
                val block = event.path("content_block")
                if (block.path("type").asString("") == "tool_use") {
                    // Keyed by the content block index that its input_json_delta events name; a
                    // delta for an index with no tool_use is dropped.
                    said.calls[event.path("index").asInt()] = Called(block.path("id").asString(""), block.path("name").asString(""))
                }
            }
            "content_block_delta" -> {
                val delta = event.path("delta")
                when (delta.path("type").asString("")) {
                    "text_delta" -> delta.path("text").asString("").let { said.content.append(it); piece?.invoke(it) }
                    "thinking_delta" -> delta.path("thinking").asString("").let { said.reasoning.append(it); thinking?.invoke(it) }
                    "input_json_delta" -> said.calls[event.path("index").asInt()]?.arguments?.append(delta.path("partial_json").asString(""))
                }
            }
            "message_delta" -> messagesUsage(event.path("usage"), said)
            "error" -> return event.path("error").path("message").asString("the stream broke off")
        }
        return null
    }

    /** The message of a provider's error answer: `error.message` in each protocol, else the text itself. */
    private fun errorOf(text: String): String {
        // Tries error.message, then an error given as a string, then the first 500 characters;
        // text that is not JSON goes straight to the last.
        val answer = runCatching { json.readTree(text) }.getOrNull()
        val error = answer?.path("error")
        return error?.path("message")?.takeIf { it.isString }?.asString()
            ?: error?.takeIf { it.isString }?.asString()
            ?: text.take(500)
    }

    /** What the provider has said so far in one call. */
    private class Said {
        val content = StringBuilder()
        val reasoning = StringBuilder()
        val calls = sortedMapOf<Int, Called>()
        var input = 0L
        var output = 0L
        var cached = 0L
        var written = 0L
        var timings: ModelTimings? = null
    }

    /** A tool call being put together from its pieces. */
    private class Called(var id: String = "", var name: String = "") {
        val arguments = StringBuilder()
    }

    /**
     * The lines of a provider's answer, read on a thread of their own so that the call can stop
     * waiting for them - when it is hung up, or past its answer limit - whatever the connection does.
     */
    private class Lines(private val body: InputStream) {
        /**
         * Unbounded, so the reading thread never waits on the call; End marks the end or a
         * failure.
         */
        private val queue = LinkedBlockingQueue<Any>()

        /** Why reading the answer stopped before its end, or null when it read to the end. */
        @Volatile
        var broken: Exception? = null

        init {
            Thread.ofVirtual().start {
                try {
                    // A read failure still puts End, so a waiting call stops at once instead of
                    // polling to its deadline.
                    body.bufferedReader().forEachLine { queue.put(it) }
                    queue.put(End)
                } catch (failure: Exception) {
                    broken = failure
                    queue.put(End)
                }
            }
        }

        /** The next line, or null at the end, on a hang-up or past [deadline]. */
        fun next(deadline: Long, hangup: Hangup?): String? {
            while (true) {
                // Checked before each line, so lines already queued are dropped once the call is
                // hung up or late.
                if (hangup?.hungUp == true || System.nanoTime() > deadline) return null
                // A timed poll, so a hang-up or the deadline is seen within one POLL.
                when (val item = queue.poll(POLL.toMillis(), TimeUnit.MILLISECONDS)) {
                    null -> continue
                    End -> return null
                    else -> return item as String
                }
            }
        }

        /** Every line to the end, or null when the call stopped first. */
        fun all(deadline: Long, hangup: Hangup?): List<String>? {
            val read = mutableListOf<String>()
            while (true) {
                if (hangup?.hungUp == true || System.nanoTime() > deadline) return null
                when (val item = queue.poll(POLL.toMillis(), TimeUnit.MILLISECONDS)) {
                    null -> continue
                    End -> return read
                    else -> read += item as String
                }
            }
        }

        fun close() {
            // Closed on a thread of its own so the call does not wait on the close.
            Thread.ofVirtual().start { runCatching { body.close() } }
        }

        private object End
    }

    /**
     * A model's recent calls: when each started (for its requests per minute and per second) and
     * the tokens each used (for its tokens per second).
     */
    private class Pace {
        private val starts = ArrayDeque<Long>()
        private val spent = ArrayDeque<Pair<Long, Long>>()

        /** Why the model may not be called now for its requests per minute, or null when it may. */
        @Synchronized
        fun refusal(model: LlmModel): String? {
            val most = model.requestsPerMinute ?: return null
            forget()
            if (starts.size < most) return null
            // Seconds until the oldest start leaves the minute, plus one to round up: an oldest
            // start 59.2 s ago gives 1 s.
            val free = (starts.first() + MINUTE - System.nanoTime()) / 1_000_000_000 + 1
            return "${model.name} has had its $most requests this minute; it takes the next in $free s."
        }

        /** How long a call must be held to keep to the model's throttle rates, at most [longest]. */
        @Synchronized
        fun hold(model: LlmModel, longest: Duration): Duration {
            forget()
            val now = System.nanoTime()
            var wait = 0L
            // The next call starts no sooner than 1/rate after the last: at 2 requests a second,
            // 500 ms after it.
            model.throttleRequestsPerSecond?.takeIf { it > 0 }?.let { rate ->
                starts.lastOrNull()?.let { last -> wait = maxOf(wait, last + (1_000_000_000 / rate).toLong() - now) }
            }
            model.throttleTokensPerSecond?.takeIf { it > 0 }?.let { rate ->
                // Over the last minute the model may use a minute's worth of its rate; the hold is
                // how long the rate takes to earn back what it went over by.
                val over = spent.sumOf { it.second } - rate * 60
                if (over > 0) wait = maxOf(wait, (over / rate * 1_000_000_000).toLong())
            }
            // A due time already past gives a negative wait, clamped to none; longer holds are cut
            // to the longest.
            return Duration.ofNanos(wait.coerceIn(0, longest.toNanos()))
        }

        @Synchronized
        fun started() {
            starts.addLast(System.nanoTime())
        }

        @Synchronized
        fun spent(tokens: Long) {
            // Kept when the call is answered, so its tokens count from the answer's end, not the
            // call's start.
            spent.addLast(System.nanoTime() to tokens)
        }

        private fun forget() {
            val since = System.nanoTime() - MINUTE
            // Only the last minute is kept; this runs only inside the synchronized methods.
            while (starts.isNotEmpty() && starts.first() < since) starts.removeFirst()
            while (spent.isNotEmpty() && spent.first().first < since) spent.removeFirst()
        }

        private companion object {
            const val MINUTE = 60_000_000_000L
        }
    }

    private companion object {
        const val TOO_MANY_REQUESTS = 429

        /** The voice a speech model is asked for, OpenAI's first. */
        const val DEFAULT_VOICE = "alloy"

        /** Anthropic's messages must say how long an answer may be; this is what a call that does not say asks for. */
        const val MESSAGES_MAX_TOKENS = 4096

        /** How often a held or streaming call looks whether it was hung up. */
        val POLL: Duration = Duration.ofMillis(100)

        /** A model's reasoning written before its answer, in the form reasoning models write it. */
        val THINKING = Regex("^\\s*<think>[\\s\\S]*?</think>\\s*")
    }
}
