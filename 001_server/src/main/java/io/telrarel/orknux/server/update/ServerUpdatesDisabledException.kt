package io.telrarel.orknux.server.update

/**
 * **ORKNUX_SELF_UPDATE** is false on this installation: server updates are refused.
 */
class ServerUpdatesDisabledException :
    RuntimeException(
        "Server updates are turned off on this installation (ORKNUX_SELF_UPDATE is false).",
    )
