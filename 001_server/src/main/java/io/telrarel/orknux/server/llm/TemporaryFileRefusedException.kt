package io.telrarel.orknux.server.llm

/** An upload that was refused. */
class TemporaryFileRefusedException(message: String) : RuntimeException(message)
