package io.telrarel.orknux.server.chat

/**
 * Shortest summary length, in characters, that counts as one.
 */
private const val SHORTEST_SUMMARY = 8

/**
 * Skill name matched by this exact text.
 */
private const val HTML_SKILL = "Complex HTML"
