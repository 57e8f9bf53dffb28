package io.telrarel.orknux.server.client

/**
 * Result of minting a pairing code: the plaintext [code] and its expiry.
 */
data class ClientPairingCodeView(val code: String, val expiresAt: String)
