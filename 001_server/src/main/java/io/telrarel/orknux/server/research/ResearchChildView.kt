/*
 * Summary of a child research: its id, question and current status.
 */
package io.telrarel.orknux.server.research

data class ResearchChildView(val id: Long, val question: String, val status: ResearchStatus)
