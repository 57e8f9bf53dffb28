package io.telrarel.orknux.server.client

/**
 * Thrown when a pairing code is not valid. One message covers a mistyped, already used or
 * expired code, so a caller can't tell these cases apart.
 *
 * [ClientPairingExceptionResolver] surfaces it as a user-facing error.
 */
class ClientPairingCodeInvalidException : RuntimeException(
    "That pairing code is not valid: it may have been mistyped, used already, or run out. " +
        "Make a new one in Orknux.",
)
