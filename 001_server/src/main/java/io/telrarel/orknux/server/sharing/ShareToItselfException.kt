package io.telrarel.orknux.server.sharing

/** A workspace cannot share with itself. */
class ShareToItselfException : RuntimeException("A workspace cannot share with itself")
