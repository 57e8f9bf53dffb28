package io.telrarel.orknux.server.manual

/**
 * One search hit: the section that matched, how many times the term occurs
 * in it, and the lines carrying it.
 */
data class ManualHit(
    val section: ManualSection,
    val mentions: Int,
    val lines: List<String>,
)
