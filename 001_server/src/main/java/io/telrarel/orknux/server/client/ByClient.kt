package io.telrarel.orknux.server.client

/** Which client of the user made a change. */
data class ByClient(
    /** The id of the client's credential row. */
    val credentialId: Long,
    /** The kind of client, if known. */
    val client: String? = null,
)
