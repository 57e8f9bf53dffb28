package io.telrarel.orknux.server.chat

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Bound to the "orknux.chat" configuration prefix; each default applies only when the key is
 * absent. Spring Boot's relaxed binding maps kebab-case keys such as "max-rounds" onto these
 * camelCase fields. Nothing here validates ranges, so zero or negative counts, timeouts and
 * percentages are accepted as given. Being a data class, equality and copy() cover every field, so
 * two instances compare equal only when all settings match.
 */
@ConfigurationProperties(prefix = "orknux.chat")
data class ChatProperties(
    /** When false, the chat feature is disabled. */
    val enabled: Boolean = true,
    /** Allow the `!command` passthrough path to actually execute commands. Default false. */
    val runCommands: Boolean = false,
    /** Upper bound on tool-use rounds in one agent turn. */
    val maxRounds: Int = 8,
    /** Re-suggest a title every N turns. */
    val retitleEvery: Int = 20,
    /** Time allowed for title generation (seconds). */
    val titleSeconds: Int = 30,
    /** Default duration (seconds) before a chat goes to sleep. */
    val sleepSeconds: Int = 3600,
    val sleepTimes: Int = 10,
    /** Max number of sub-agent runs a single agent turn may spawn. */
    val maxSubagents: Int = 25,
    /** Prefix that marks a chat message as a command. */
    val commandMarker: String = "!",
    /** Number of tools listed by name in the tool search block. */
    val toolsNamedInSearch: Int = 40,
    /** Tool count up to which all tool summaries are included in full. */
    val toolSummariesFullUpTo: Int = 100,
    /** Percentage of tool summaries kept when above the full-list threshold. */
    val toolSummaryTrimPercent: Int = 25,
    /** Completion draft: number of recent turns included as context (small for latency). */
    val completionContextTurns: Int = 6,
    /** Completion draft: tight output budget. */
    val completionMaxTokens: Int = 64,
    /** Completion draft: per-request timeout (ms). */
    val completionTimeoutMillis: Int = 4000,
    /** Completion draft: pause (ms). */
    val completionPauseMillis: Int = 300,
    /** Reply suggestions: number of suggested replies. */
    val replySuggestions: Int = 3,
    /** Reply suggestions: output token budget. */
    val replySuggestionsMaxTokens: Int = 150,
    /** Reply suggestions: per-request timeout (ms). */
    val replySuggestionsTimeoutMillis: Int = 8000,
    /** Maximum video size (MiB). */
    val videoMaxMb: Int = 20
)
