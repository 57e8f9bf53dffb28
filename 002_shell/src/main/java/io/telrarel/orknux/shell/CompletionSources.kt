package io.telrarel.orknux.shell

/**
 * Live values the completer draws on. Every method has a default, so a source only
 * overrides what it can supply.
 */
interface CompletionSources {
    /**
     * Each default gives an empty or zero result, so an unimplemented source offers no completions
     * instead of failing.
     */
    fun agents(): List<String> = emptyList()
    fun workspaces(): List<String> = emptyList()
    fun skills(): List<String> = emptyList()
    fun marker(): String? = null
    fun models(): List<String> = emptyList()
    fun chats(): List<String> = emptyList()
    fun refs(): List<String> = emptyList()
    /**
     * Effort is the only list with a non-empty default, so its values are offered even when a
     * source supplies nothing.
     */
    fun efforts(): List<String> = listOf("minimal", "low", "medium", "high")
    fun attachments(): Int = 0
    fun links(): Int = 0
    fun subagents(): Int = 0
    /** Filesystem completion for [prefix]. */
    fun files(prefix: String): List<String> = emptyList()
}
