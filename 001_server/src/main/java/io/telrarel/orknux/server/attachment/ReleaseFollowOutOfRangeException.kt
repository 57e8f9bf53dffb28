package io.telrarel.orknux.server.attachment

/** A release-follow interval out of range. */
class ReleaseFollowOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
