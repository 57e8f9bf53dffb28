package io.telrarel.orknux.server.device

import java.time.Instant

/** One connected client, as [DeviceLinks.presence] reports it. */
data class DevicePresence(val user: String, val kind: DeviceKind, val client: String?, val version: String?, val lastSeen: Instant)
