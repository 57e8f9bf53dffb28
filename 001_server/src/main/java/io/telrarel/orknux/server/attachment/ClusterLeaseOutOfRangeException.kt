package io.telrarel.orknux.server.attachment

/** A cluster lease length out of range. */
class ClusterLeaseOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
