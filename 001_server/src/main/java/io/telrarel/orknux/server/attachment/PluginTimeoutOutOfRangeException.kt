package io.telrarel.orknux.server.attachment

/** A plugin call timeout out of range. */
class PluginTimeoutOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
