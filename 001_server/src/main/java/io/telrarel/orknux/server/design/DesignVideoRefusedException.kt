package io.telrarel.orknux.server.design

/** A design video operation was refused, for the given reason. */
class DesignVideoRefusedException(reason: String) : RuntimeException(reason)
