/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package io.telrarel.orknux.server.agent

class TemporaryAgentRefusedException(message: String) : RuntimeException(message)
