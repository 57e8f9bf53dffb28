package io.telrarel.orknux.server.research

/**
 * The source a study is reading this moment.
 */
internal data class ResearchReading(
    val title: String,
    val url: String,
    val kind: String,
)
