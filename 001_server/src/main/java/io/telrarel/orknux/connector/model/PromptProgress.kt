package io.telrarel.orknux.connector.model

/**
 * How far a provider has read the prompt, as llama.cpp reports it while it reads: the prompt's
 * tokens in all, those it had in its cache, and those read so far.
 */
data class PromptProgress(val total: Long, val cached: Long, val processed: Long)
