package io.telrarel.orknux.server.client

/** A client's credential as it is handed over at pairing: once, with the person it acts as. */
data class IssuedClientCredential(val credential: String, val username: String)
