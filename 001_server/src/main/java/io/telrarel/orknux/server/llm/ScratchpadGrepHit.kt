package io.telrarel.orknux.server.llm

/**
 * One matching line in a note, with the lines around it.
 */
data class ScratchpadGrepHit(
    val name: String,
    val line: Int,
    val text: String,
    val before: List<String>,
    val after: List<String>,
    /**
     * Index of this hit among the note's own hits, in order: 0 for the first.
     */
    val at: Int = 0,
)
