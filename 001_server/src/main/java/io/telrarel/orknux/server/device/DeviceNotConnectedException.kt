package io.telrarel.orknux.server.device

/** The person this conversation belongs to has no such client connected. */
internal class DeviceNotConnectedException(kind: DeviceKind) : RuntimeException(
    "No ${kind.said} is connected for the person this conversation belongs to. ${kind.howToConnect}",
)
