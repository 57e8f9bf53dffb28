package io.telrarel.orknux.connector.connection

import java.net.URI
import java.time.OffsetDateTime
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The installation's default connections: an administrator keeps them in one place, and each
 * existing workspace receives a new one as a workspace connection that inherits from it.
 */
@Service
class ConnectionService(
    private val connections: ConnectionRepository,
    private val workspaceConnections: WorkspaceConnectionRepository,
    private val workspaces: WorkspaceDirectory,
    private val probe: ConnectionProbe,
    private val slack: SlackDirectory,
    private val pluginChecks: ObjectProvider<PluginConnectionChecks>,
) {

    /** One page of default connections, by [order] (name, type or createdAt; name when unknown), ascending unless told otherwise. */
    fun connections(page: Int?, size: Int?, order: String?, ascending: Boolean?): ConnectionPage {
        // An unknown order falls back to name, so no other column can be sorted on.
        val property = order?.takeIf { it in ORDERS } ?: "name"
        val direction = if (ascending == false) Sort.Direction.DESC else Sort.Direction.ASC
        // A negative page becomes 0, and size defaults to 50 and is clamped to 1..500; size 1000
        // gives 500.
        val asked = PageRequest.of((page ?: 0).coerceAtLeast(0), (size ?: PAGE).coerceIn(1, MOST), Sort.by(direction, property))
        return ConnectionPage(connections.findAll(asked))
    }

    fun connection(id: Long): ConnectionView? = connections.findByIdOrNull(id)?.let(::ConnectionView)

    /** Saves a default connection and adds it to every workspace that has no connection of its name yet. */
    @Transactional
    fun createConnection(input: ConnectionInput): ConnectionCreated {
        // A missing name reads as empty and so is rejected as invalid.
        val name = named(input.name.orEmpty())
        if (connections.findByName(name) != null) throw ConnectionNameTakenException(name)
        // Without a type the connection is HTTP, which then demands an address.
        val type = input.type ?: ConnectionType.HTTP
        val connection = connections.save(
            Connection(
                name = name,
                type = type,
                url = address(type, input.url),
                authType = input.authType ?: AuthType.NONE,
                secret = input.secret?.takeIf { it.isNotEmpty() },
                pluginType = pluginType(type, input.pluginType),
                description = input.description?.takeIf { it.isNotBlank() },
            ),
        )
        // A workspace that already has a connection of this name keeps its own and is not counted.
        val added = workspaces.workspaceIds().count { workspaceId ->
            if (workspaceConnections.findByWorkspaceIdAndName(workspaceId, name) != null) return@count false
            // The copy holds no url or secret; checkConnection takes them from the default
            // connection through connectionId.
            workspaceConnections.save(
                WorkspaceConnection(
                    workspaceId = workspaceId,
                    name = name,
                    type = type,
                    authType = connection.authType,
                    pluginType = connection.pluginType,
                    description = connection.description,
                    connectionId = connection.id,
                ),
            )
            true
        }
        return ConnectionCreated(ConnectionView(connection), added)
    }

    @Transactional
    fun updateConnection(id: Long, input: ConnectionInput): ConnectionView {
        val connection = connections.findByIdOrNull(id) ?: throw ConnectionNotFoundException(id)
        // A rename to the current name skips the lookup, which would otherwise find this very row
        // and report it taken.
        input.name?.let(::named)?.takeIf { it != connection.name }?.let { name ->
            if (connections.findByName(name) != null) throw ConnectionNameTakenException(name)
            connection.name = name
        }
        input.type?.let { connection.type = it }
        // A type change re-validates the kept address, so switching to HTTP with no url fails.
        if (input.url != null || input.type != null) connection.url = address(connection.type, input.url ?: connection.url)
        // A type change re-checks the kept pluginType: leaving PLUGIN needs an empty pluginType in
        // the same input, or the kept one is refused.
        if (input.pluginType != null || input.type != null) connection.pluginType = pluginType(connection.type, input.pluginType ?: connection.pluginType)
        input.authType?.let { connection.authType = it }
        // A whitespace-only secret is kept as given, unlike description, where blank clears it.
        input.secret?.let { connection.secret = it.ifEmpty { null } }
        input.description?.let { connection.description = it.ifBlank { null } }
        // Stamped on every update, even one that changes nothing.
        connection.lastModifiedAt = OffsetDateTime.now()
        return ConnectionView(connections.save(connection))
    }

    /** Removes the default connection; the workspace connections made from it stay, with what they hold themselves. */
    @Transactional
    fun deleteConnection(id: Long): Boolean {
        // An unknown id answers false, unlike update, which throws.
        val connection = connections.findByIdOrNull(id) ?: return false
        // Workspace copies keep their connectionId; checking one afterwards finds nothing to
        // inherit.
        connections.delete(connection)
        return true
    }

    /**
     * Checks a connection as given, before or without saving it: a Slack one by its token, a
     * plugin one by its plugin, any other by calling its address.
     */
    fun checkConnectionDraft(input: ConnectionInput): CheckResult {
        // The name is only used in messages, so a blank one is not rejected here.
        val name = input.name?.trim().orEmpty().ifEmpty { "The connection" }
        val type = input.type ?: ConnectionType.HTTP
        return when (type) {
            ConnectionType.SLACK ->
                input.secret?.takeIf { it.isNotBlank() }?.let(slack::check) ?: throw ConnectionNotConfiguredException(name, "bot token")
            ConnectionType.PLUGIN -> {
                // A default connection belongs to no workspace, so its draft is checked as one of workspace 0.
                val draft = WorkspaceConnection(
                    workspaceId = 0,
                    name = name,
                    type = type,
                    url = input.url?.let { address(type, it) },
                    authType = input.authType ?: AuthType.NONE,
                    secret = input.secret,
                    pluginType = pluginType(type, input.pluginType),
                )
                // Without a PluginConnectionChecks bean the check reports FAILED rather than
                // throwing.
                pluginChecks.ifAvailable?.check(draft)
                    ?: CheckResult(CheckOutcome.FAILED, "No plugin checks connections of type ${draft.pluginType}.")
            }
            // address throws for a missing or bad url when the type is HTTP, so the !! never meets
            // null.
            ConnectionType.HTTP -> probe.check(address(type, input.url)!!, input.authType ?: AuthType.NONE, input.secret)
        }
    }

    /**
     * Checks a workspace's saved connection, with the address and secret it inherits from its default one: a
     * plugin one through its own handle.
     */
    fun checkConnection(connection: WorkspaceConnection): CheckResult {
        // A connectionId whose row is gone gives no inherited values rather than an error.
        val inherited = connection.connectionId?.let { connections.findByIdOrNull(it) }
        // The workspace's own secret wins over the default connection's.
        val secret = connection.secret ?: inherited?.secret
        return when (connection.type) {
            ConnectionType.SLACK ->
                secret?.takeIf { it.isNotBlank() }?.let(slack::check) ?: throw ConnectionNotConfiguredException(connection.name, "bot token")
            ConnectionType.PLUGIN -> pluginChecks.ifAvailable?.check(connection)
                ?: CheckResult(CheckOutcome.FAILED, "No plugin checks connections of type ${connection.pluginType}.")
            // The url also falls back to the default connection's; with neither, address throws
            // ConnectionUrlInvalidException.
            ConnectionType.HTTP -> probe.check(address(connection.type, connection.url ?: inherited?.url)!!, connection.authType, secret)
        }
    }

    /**
     * The length is counted after trimming; the exception reports the name as it was given.
     */
    private fun named(name: String): String =
        name.trim().takeIf { it.isNotEmpty() && it.length <= 255 } ?: throw ConnectionNameInvalidException(name)

    /** An HTTP connection needs an http(s) address with a host; the others may have one. */
    private fun address(type: ConnectionType, url: String?): String? {
        // Blank counts as missing: an HTTP connection throws, the other types store null.
        val given = url?.trim()?.takeIf { it.isNotEmpty() } ?: return if (type == ConnectionType.HTTP) throw ConnectionUrlInvalidException(url.orEmpty()) else null
        val uri = runCatching { URI(given) }.getOrNull()
        // Only scheme and host are checked on saving; resolving the host and refusing link-local
        // addresses happen when a check calls ConnectionProbe.vet.
        if (uri == null || uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrEmpty()) throw ConnectionUrlInvalidException(given)
        // The trimmed form is what gets stored.
        return given
    }

    /** A plugin connection names its type as `plugin/type`; the others name none. */
    private fun pluginType(type: ConnectionType, pluginType: String?): String? {
        val given = pluginType?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            // For example, "acme/tracker" passes, while "acme/", "a/b/c" and "a b/c" are refused.
            type == ConnectionType.PLUGIN && given != null && PLUGIN_TYPE.matches(given) -> given
            // Any pluginType on a non-plugin type is an error rather than silently dropped.
            type != ConnectionType.PLUGIN && given == null -> null
            else -> throw ConnectionPluginTypeInvalidException(pluginType)
        }
    }

    private companion object {
        const val PAGE = 50
        const val MOST = 500
        val ORDERS = setOf("name", "type", "createdAt")
        val PLUGIN_TYPE = Regex("""[^/\s]+/[^/\s]+""")
    }
}
