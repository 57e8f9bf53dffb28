package io.telrarel.orknux.server.flag

/**
 * Plain (non-Refusal) rejection of a session flag operation.
 */
class SessionFlagRefusedException(message: String) : RuntimeException(message)
