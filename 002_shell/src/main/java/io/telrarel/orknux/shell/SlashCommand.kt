/*
 * Holds a slash command's name, optional argument and summary, compared by value.
 */
package io.telrarel.orknux.shell

internal data class SlashCommand(val name: String, val argument: String?, val summary: String)
