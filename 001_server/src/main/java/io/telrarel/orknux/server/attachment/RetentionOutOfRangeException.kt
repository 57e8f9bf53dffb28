package io.telrarel.orknux.server.attachment

/** A retention period out of the range the installation keeps. */
class RetentionOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
