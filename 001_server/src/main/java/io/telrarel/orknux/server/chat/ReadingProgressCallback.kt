package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.PromptProgress

/** A prompt-reading callback that forwards progress to the [WritingProgress]. */
private class ReadingProgressCallback(private val progress: WritingProgress) : (PromptProgress) -> Unit {
    /**
     * Each progress report goes straight to the writing progress, once per call.
     */
    override fun invoke(p: PromptProgress) {
        progress.reading(p)
    }
}
