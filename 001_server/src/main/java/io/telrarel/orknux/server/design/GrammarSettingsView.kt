package io.telrarel.orknux.server.design

/** Grammar-check settings. */
data class GrammarSettingsView(
    val pauseMillis: Int,
    val textMost: Int,
    val languages: List<String>,
    val server: String?,
    val serverConfigured: String?,
)
