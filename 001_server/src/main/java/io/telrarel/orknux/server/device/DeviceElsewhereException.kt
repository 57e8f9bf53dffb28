package io.telrarel.orknux.server.device

/** The chat is bound to one connection of the person's, and that one is gone. */
internal class DeviceElsewhereException(kind: DeviceKind) : RuntimeException(
    "This chat runs on one particular ${kind.said} of the person's, and that one is not connected now. " +
        "Nothing was run elsewhere; ${kind.howToConnect}",
)
