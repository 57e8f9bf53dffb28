package io.telrarel.orknux.server.client

import java.time.OffsetDateTime

/** A pairing code as it is handed to the person who asked for it: once, in plain text. */
data class IssuedPairingCode(val code: String, val expiresAt: OffsetDateTime)
