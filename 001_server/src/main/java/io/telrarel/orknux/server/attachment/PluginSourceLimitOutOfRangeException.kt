package io.telrarel.orknux.server.attachment

/** A plugin source size limit out of range. */
class PluginSourceLimitOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
