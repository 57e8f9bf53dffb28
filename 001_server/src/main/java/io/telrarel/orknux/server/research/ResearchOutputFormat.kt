package io.telrarel.orknux.server.research

/**
 * The format a research's output is written in.
 */
enum class ResearchOutputFormat {
    /**
     * Values are ordered, so ordinal and compareTo follow declaration order.
     */
    PDF,

    DOCUMENT,
}
