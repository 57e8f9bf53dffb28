package io.telrarel.orknux.server.design

/**
 * A design image operation was refused, for the given reason.
 */
class DesignImageRefusedException(reason: String) : RuntimeException(reason)
