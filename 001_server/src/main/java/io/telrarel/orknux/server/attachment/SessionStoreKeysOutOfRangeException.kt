package io.telrarel.orknux.server.attachment

/** A number of session store keys out of range. */
class SessionStoreKeysOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
