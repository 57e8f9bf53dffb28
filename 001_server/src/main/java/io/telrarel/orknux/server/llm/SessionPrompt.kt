package io.telrarel.orknux.server.llm

import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.server.plugin.SvgRenderer
import java.util.Base64
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate
import tools.jackson.databind.ObjectMapper

/**
 * What is carried to the model for each conversation, kept between turns.
 */
@Service
class SessionPrompt(
    private val lines: LlmSessionPromptRepository,
    private val recorder: LlmSessionRecorder,
    private val svgs: SvgRenderer,
    transactions: PlatformTransactionManager,
    private val frames: SessionFrames,
) {

    /** Writes run in their own transactions. */
    private val writing = TransactionTemplate(transactions)

    /**
     * What has been said before, in the form the model was given it, followed by what was said since.
     *
     * @return the talk to carry on from, or null when none was kept, it outgrew [ceiling], or it could not be read.
     */
    fun history(session: Long, ceiling: Int): List<ChatTurn>? {
        val held = runCatching { lines.findBySessionIdOrderByIdAsc(session) }
            .onFailure { log.warn("What session {} was sent could not be read back", session, it) }
            .getOrNull()
        // A failed read and an empty session are treated alike: there is nothing to carry on from.
        if (held.isNullOrEmpty()) return null

        // Grown past the ceiling: the conversation is started over rather than carried
        val weight = held.sumOf { it.chars.toLong() }
        // The ceiling is compared against the summed character weights of every kept line, as
        // computed by weigh, not against the encoded JSON length.
        if (weight > ceiling) {
            reset(session)
            recorder.note(
                session,
                "This conversation had grown past what is carried to the model, so it is carried " +
                        "from here on as what was said and what the tools last returned.",
            )
            log.info(
                "Session {} outgrew its prompt ({} > {} characters) and was started again",
                session, weight, ceiling,
            )
            return null
        }

        // What cannot be decoded is dropped and started over
        val turns = runCatching { held.map { decode(it.message) } }
            .onFailure { log.warn("What session {} was sent could not be decoded; rebuilding it", session, it) }
            .getOrNull()
        if (turns == null) {
            reset(session)
            return null
        }

        // Add what was said after the last event this prompt already carried
        val throughEventId = held.last().throughEventId
        // A prompt kept with no event id adds nothing since; otherwise the turns said after that
        // event follow the decoded ones.
        val since = throughEventId?.let { recorder.saidAfter(session, it) } ?: emptyList()
        return turns + since
    }

    /** Drops what was carried to the model for a session, so that the conversation starts over. */
    fun reset(session: Long) {
        // A failed delete is only logged; the frames are still dropped after it.
        runCatching { writing.executeWithoutResult { lines.deleteBySessionId(session) } }
            .onFailure { log.warn("What session {} was sent could not be dropped", session, it) }

        // The frames carried with the conversation go with it
        frames.drop(session)
    }

    /**
     * Takes back the latest answer the model gave, so that the question can be asked again.
     *
     * The lines of the last turn that did not open it are removed, and the line left last takes over the latest
     * event they had carried through.
     */
    fun rewind(session: Long) {
        runCatching {
            writing.executeWithoutResult {
                val held = lines.findBySessionIdOrderByIdAsc(session)
                // An empty session has no last turn, and nothing is done.
                val last = held.maxOfOrNull { it.turnNo } ?: return@executeWithoutResult

                // The answer is the last turn, without the lines that opened it
                val answered = held.filter { it.turnNo == last && !it.opening }
                // A turn made only of opening lines has no answer to take back, so the turn is
                // left whole.
                if (answered.isEmpty()) return@executeWithoutResult

                lines.deleteAll(answered)

                // The line now last carries on from the latest event the removed lines had reached
                val kept = held.lastOrNull { it !in answered } ?: return@executeWithoutResult
                // With removed lines carrying 12 and 15 and the kept line 9, the kept line ends at
                // 15; if none of the removed lines carried an event, the kept line keeps its own.
                kept.throughEventId = answered.mapNotNull { it.throughEventId }.maxOrNull() ?: kept.throughEventId
                lines.save(kept)
            }
        }.onFailure { log.warn("The last answer in session {} could not be taken back", session, it) }
    }

    /** Starts keeping what is sent to the model in a new turn of the session. */
    fun turn(session: Long): Kept = Kept(session)

    /** What is sent to the model in one turn, kept as it is sent. */
    inner class Kept(private val session: Long) {

        /** What is kept already for the session. */
        private var stored: List<ChatTurn> =
            runCatching { lines.findBySessionIdOrderByIdAsc(session).map { decode(it.message) } }
                .getOrDefault(emptyList())

        /** The number of this turn, one past the last kept. */
        private val turnNo: Int = (runCatching { lines.lastTurn(session) }.getOrNull() ?: 0) + 1

        /** Whether nothing of this turn has been kept yet; such lines open the turn. */
        private var first: Boolean = true

        /** Keeps what is being sent, adding to what is kept or replacing it. */
        fun sent(turns: List<ChatTurn>) {
            // The system prompt is left out of what is kept
            val now = turns.filter { it.role != SYSTEM }
            // Sending the same messages again writes nothing and leaves this turn's lines still
            // counted as opening.
            if (now == stored) return

            // Whether what is sent only adds to what is kept
            val appended = now.size > stored.size && now.subList(0, stored.size) == stored

            // The latest event already recorded, which these lines carry through
            val through = recorder.lastEventId(session)

            try {
                writing.executeWithoutResult {
                    if (!appended) {
                        // The first index where the two lists differ, or the length of what is
                        // sent when it is only a shortened prefix of what is kept; for kept
                        // [a,b,c] and sent [a,x], this is 1.
                        val parted = now.indices.firstOrNull { it >= stored.size || now[it] != stored[it] } ?: now.size
                        log.info(
                            "Session {}'s prompt was rewritten from message {} ({} kept, {} sent)",
                            session, parted, stored.size, now.size,
                        )
                        // A rewrite replaces every line of the session, earlier turns included,
                        // and all new lines take this turn's number.
                        lines.deleteBySessionId(session)
                        lines.saveAll(now.map { line(it, through) })
                        return@executeWithoutResult
                    }
                    lines.saveAll(now.drop(stored.size).map { line(it, through) })
                }
                // Only after the write has committed do the in-memory list and the opening flag
                // move on; a failed write leaves both as they were, so the next call compares
                // against what is really stored.
                stored = now
                first = false
            } catch (failure: Exception) {
                log.warn("What session {} was sent could not be kept", session, failure)
            }
        }

        /** One message of this turn. */
        private fun line(turn: ChatTurn, through: Long?) = LlmSessionPromptLine(
            sessionId = session,
            turnNo = turnNo,
            opening = first,
            message = encode(turn),
            throughEventId = through,
            chars = weigh(turn),
        )
    }

    private companion object {

        /** The weight kept with each line, which [history] compares against its ceiling. */
        fun weigh(turn: ChatTurn): Int =
            turn.content.length + (turn.reasoning?.length ?: 0) + turn.asked.sumOf { it.name.length + it.arguments.length }

        /** Prefix of an SVG picture given as a data URL. */
        const val SVG_DATA = "data:image/svg+xml;base64,"

        /** A mapper only for these messages, apart from any setting anywhere else. */
        val json = ObjectMapper()
        val log = LoggerFactory.getLogger(SessionPrompt::class.java)

        /** The role of the system prompt. */
        const val SYSTEM = "system"
    }

    /**
     * A picture as a later turn carries it.
     *
     * An SVG picture is carried to the model as a PNG; anything else, or an SVG that cannot be read or drawn,
     * is carried as it was.
     */
    private fun seeable(dataUrl: String): String {
        if (!dataUrl.startsWith(SVG_DATA)) return dataUrl

        // Base64 that cannot be decoded leaves the picture as it was rather than failing the whole
        // message.
        val markup = runCatching {
            String(Base64.getDecoder().decode(dataUrl.substringAfter("base64,")), Charsets.UTF_8)
        }.getOrNull() ?: return dataUrl

        // No size is passed to the renderer.
        return when (val drawn = svgs.png(markup, null)) {
            is SvgRenderer.Drawing.Drawn -> "data:image/png;base64," + Base64.getEncoder().encodeToString(drawn.png)
            // What cannot be drawn is passed on as it was
            is SvgRenderer.Drawing.Refused -> dataUrl
        }
    }

    /** One message as it is kept. */
    internal fun encode(turn: ChatTurn): String {

        val node = json.createObjectNode()
        node.put("role", turn.role)
        node.put("content", turn.content)
        if (turn.images.isNotEmpty()) {
            val inline = node.putArray("images")
            turn.images.forEach(inline::add)
        }
        if (turn.asked.isNotEmpty()) {
            val called = node.putArray("asked")
            turn.asked.forEach { call ->
                called.addObject()
                    .put("id", call.id)
                    .put("name", call.name)
                    .put("arguments", call.arguments)
            }
        }
        // Absent optional fields are left out rather than written as null; decode reads a missing
        // field and a JSON null alike as null.
        turn.toolCallId?.let { node.put("respondingTo", it) }
        turn.reasoning?.let { node.put("reasoning", it) }
        if (turn.reasoningItems.isNotEmpty()) {
            val intermediates = node.putArray("reasoningItems")
            turn.reasoningItems.forEach(intermediates::add)
        }

        // Images are kept as given; SVGs are turned into PNGs only when read back, so the stored
        // form stays the original data URL.
        return json.writeValueAsString(node)
    }

    /** A kept message read back, with SVG pictures turned into PNGs. */
    internal fun decode(message: String): ChatTurn = json.readTree(message).let { node ->
        ChatTurn(
            role = node.path("role").asString(),
            content = node.path("content").asString(""),
            images = node.path("images").values().map { seeable(it.asString()) },
            asked = node.path("asked").values().map { call ->
                ToolCall(call.path("id").asString(), call.path("name").asString(), call.path("arguments").asString())
            },
            toolCallId = node.get("respondingTo")?.takeUnless { it.isNull }?.asString(),
            reasoning = node.get("reasoning")?.takeUnless { it.isNull }?.asString(),
            reasoningItems = node.path("reasoningItems").values().map { it.asString() },
        )
    }
}
