package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.PromptProgress
import io.telrarel.orknux.server.llm.LlmSessionRecorder

/**
 * What the model is writing or reading while one call runs, passed to the chat ([watch]) and kept
 * for the session, whose readers ask what it is writing now.
 */
class WritingProgress(
    private val watch: RoundWatch,
    private val recorder: LlmSessionRecorder,
    private val session: Long,
    private val agent: String,
) {
    /** The model is writing the arguments of [tool], [of] characters so far. */
    fun calling(tool: String, of: Int) {
        // The chat and the session's readers are both told the same count.
        watch.writing(tool, of)
        recorder.writing(session, agent, tool, of)
    }

    /** The model wrote [piece] of its answer, [of] characters so far in this call. */
    fun answered(piece: String, of: Int) {
        // of equals the piece's length only for the first piece of a call, e.g. "Hel" at 3. So
        // answering is told once, at the start.
        if (of == piece.length) watch.answering()
        watch.answered(piece)
        recorder.writing(session, agent, null, of)
    }

    /** The model's provider has read so much of the prompt. */
    fun reading(progress: PromptProgress) {
        watch.reading(progress.total, progress.cached, progress.processed)
        recorder.reading(session, agent, progress.total, progress.cached, progress.processed)
        // readingDone is told on every report where processed has reached total, not only the
        // first.
        if (progress.processed >= progress.total) recorder.readingDone(session)
    }
}
