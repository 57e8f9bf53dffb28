package io.telrarel.orknux.server.plugin

/**
 * A value offered for a `${template}` variable, and how it should be presented.
 *
 * @param value what goes into the template literally
 * @param label what the UI shows for it
 * @param detail optional further information
 */
data class VariableSuggestion(val value: String, val label: String, val detail: String?)
