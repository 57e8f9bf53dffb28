package io.telrarel.orknux.server.attachment

/** A session store value size out of range. */
class SessionValueSizeOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
