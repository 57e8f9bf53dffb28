/*
 * Holds one reading as three strings: its title, url and kind.
 */
package io.telrarel.orknux.server.research

data class ResearchReadingView(val title: String, val url: String, val kind: String)
