package io.telrarel.orknux.server.action

/** A header's value could not be resolved. */
class ActionHeaderUnresolvedException(message: String) : RuntimeException(message)
