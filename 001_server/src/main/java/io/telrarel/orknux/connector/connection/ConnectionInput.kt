package io.telrarel.orknux.connector.connection

/** A connection as given to create or change one; on a change, a null field is left as it is and an empty secret clears it. */
data class ConnectionInput(
    val name: String? = null,
    val type: ConnectionType? = null,
    val url: String? = null,
    val authType: AuthType? = null,
    val secret: String? = null,
    val pluginType: String? = null,
    val description: String? = null,
)
