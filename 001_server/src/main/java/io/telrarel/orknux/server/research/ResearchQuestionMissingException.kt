package io.telrarel.orknux.server.research

/**
 * Asked to gather with nothing to find.
 */
internal class ResearchQuestionMissingException : RuntimeException("Say what to research")
