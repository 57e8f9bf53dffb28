package io.telrarel.orknux.connector.connection

/** A default connection as GraphQL's `Connection` reads it: whether it holds a secret, never the secret. */
data class ConnectionView(
    val id: Long,
    val name: String,
    val type: ConnectionType,
    val url: String?,
    val authType: AuthType,
    val secretSet: Boolean,
    val pluginType: String?,
    val description: String?,
) {
    /**
     * requireNotNull fails for an unsaved Connection, so views come only from saved rows; a blank
     * secret reads as not set.
     */
    constructor(connection: Connection) : this(
        id = requireNotNull(connection.id),
        name = connection.name,
        type = connection.type,
        url = connection.url,
        authType = connection.authType,
        secretSet = !connection.secret.isNullOrBlank(),
        pluginType = connection.pluginType,
        description = connection.description,
    )
}
