/*
 * Signals a missing mode name or one beyond 100 characters.
 */
package io.telrarel.orknux.server.research

class ResearchModeNameInvalidException : RuntimeException("A research mode needs a name of up to 100 characters")
