/*
 * Reads integration files and makes them into templates and workspace integrations.
 * readIntegrationsFile checks the envelope and trial-builds every entry. The two save mutations
 * wrap one workspace connection or MCP Server in a fresh envelope from fileRoot and pass its JSON
 * to the template service. useIntegrationTemplate reads a stored envelope back through
 * readIntegrationsFile and saves its entries into a workspace. Saving needs an admin and a visible
 * workspace, while using needs only the visible workspace; each save is audited.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.connection.ConnectionRepository
import io.telrarel.orknux.connector.connection.McpServerRepository
import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * This format tag is written by fileRoot and demanded by readIntegrationsFile, and the two must
 * match exactly.
 */
const val INTEGRATIONS_FILE_FORMAT = "orknux-integrations"
/**
 * This is the highest version accepted: a file with formatVersion 2 is refused.
 */
const val INTEGRATIONS_FILE_VERSION = 1

/**
 * Reads an integrations file, refusing one that is unreadable, of another format, of a newer
 * version, or holding an entry that cannot be built.
 */
fun readIntegrationsFile(mapper: ObjectMapper, content: String): IntegrationsFileContent {
    // runCatching turns any exception from readTree into null, so a parse failure surfaces as this
    // refusal rather than a parser error.
    val root = runCatching { mapper.readTree(content) }.getOrNull()
        ?: throw IntegrationFileRefusedException("That file could not be read as an integrations file.")
    // A missing or non-string format reads as the empty string, so such a file fails this test.
    if (root.path("format").asString("") != INTEGRATIONS_FILE_FORMAT) {
        throw IntegrationFileRefusedException("That is not an integrations file.")
    }
    // A missing or non-numeric formatVersion reads as 0.
    val version = root.path("formatVersion").asInt(0)
    // Only versions above INTEGRATIONS_FILE_VERSION are refused, so 0, 1 and any lower value all
    // pass.
    if (version > INTEGRATIONS_FILE_VERSION) {
        throw IntegrationFileRefusedException(
            "That file was written by a newer Orknux (integrations file version $version); this one reads up to $INTEGRATIONS_FILE_VERSION.",
        )
    }
    // Entries are kept as raw nodes and are built for real only when useIntegrationTemplate saves
    // them.
    val connections = root.path("connections").values().toList()
    val mcpServers = root.path("mcpServers").values().toList()
    try {
        // Builds every entry once, unsaved, so a bad one is refused before anything is made.
        connections.forEach { connectionFrom(it, 0L, null) }
        mcpServers.forEach { mcpServerFrom(it, 0L) }
    } catch (invalid: WorkspaceFileInvalidException) {
        // Only WorkspaceFileInvalidException is translated, with its says text kept in the
        // message; anything else the builders throw passes through unchanged.
        throw IntegrationFileRefusedException("That integrations file cannot be used: ${invalid.says}.")
    }
    return IntegrationsFileContent(connections, mcpServers)
}

/**
 * The part of the template library that holds integration templates: saving a workspace's
 * connection or MCP Server as a template, and making a template's integrations in a workspace.
 */
@Controller
class IntegrationTemplateAPI(
    private val connections: WorkspaceConnectionRepository,
    private val mcpServers: McpServerRepository,
    private val defaultConnections: ConnectionRepository,
    private val templates: ComponentTemplateService,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    @Value("\${orknux.version:unknown}") private val version: String,
) {

    /** The library's integration templates, for anyone signed in. */
    @QueryMapping
    fun integrationTemplates(): List<ComponentTemplateView> {
        // Unlike the save mutations, listing needs no admin.
        access.requireSignedIn()
        return templates.integrationTemplates()
    }

    /** Copies one workspace connection into the library, in the shape a file export writes. */
    @MutationMapping
    @Transactional
    fun saveConnectionAsTemplate(
        @Argument workspaceId: Long,
        @Argument id: Long,
        @Argument name: String,
        @Argument description: String?,
        @Argument replace: Boolean?,
    ): ComponentTemplateView {
        // Both checks run before the connection is looked up.
        access.requireAdmin()
        access.requireVisible(workspaceId)

        // A connection belonging to another workspace is reported as missing, so an id cannot
        // reach across workspaces.
        val connection = connections.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId }
            ?: throw IntegrationFileRefusedException("There is no connection $id in this workspace.")

        val root = fileRoot()
        // The inherited Default Connection is stored by name, and useIntegrationTemplate looks it
        // up by that name. If the id no longer resolves, inherits is null.
        val inherits = connection.connectionId?.let { defaultConnections.findByIdOrNull(it)?.name }
        // A connection that has a Default Connection is never marked here. Only one without a
        // Default Connection that held a credential is marked.
        val credentialNeeded = connection.connectionId == null && connectionHadCredential(connection)
        connectionNode(connection, inherits, credentialNeeded, root.putArray("connections").addObject())
        // Both arrays are always written, one of them empty, so the envelope has the same keys
        // whichever kind was saved.
        root.putArray("mcpServers")

        // This is computed before create: after a replace the name is taken either way, and the
        // audit text could no longer tell "replaced" from "added".
        val renamesOldCopy = replace == true && templates.taken(name)
        // replace == true turns a null argument into false.
        val made = templates.create(name, description, mapper.writeValueAsString(root), replace == true)
        audit.record(
            null,
            WorkspaceAuditCategory.WORKSPACE,
            "Template ${made.name} ${if (renamesOldCopy) "replaced" else "added"} from connection ${connection.name}",
        )
        return made
    }

    /** Copies one workspace MCP Server into the library. */
    @MutationMapping
    @Transactional
    fun saveMcpServerAsTemplate(
        @Argument workspaceId: Long,
        @Argument id: Long,
        @Argument name: String,
        @Argument description: String?,
        @Argument replace: Boolean?,
    ): ComponentTemplateView {
        access.requireAdmin()
        access.requireVisible(workspaceId)

        val server = mcpServers.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId }
            ?: throw IntegrationFileRefusedException("There is no MCP server $id in this workspace.")

        val root = fileRoot()
        root.putArray("connections")
        // The server is marked when it refers to a secret variable or holds a non-blank inline
        // secret.
        val credentialNeeded = server.secretVariableId != null || !server.secret.isNullOrBlank()
        mcpServerNode(server, credentialNeeded, root.putArray("mcpServers").addObject())

        val renamesOldCopy = replace == true && templates.taken(name)
        val made = templates.create(name, description, mapper.writeValueAsString(root), replace == true)
        audit.record(
            null,
            WorkspaceAuditCategory.WORKSPACE,
            "Template ${made.name} ${if (renamesOldCopy) "replaced" else "added"} from MCP Server ${server.name}",
        )
        return made
    }

    /**
     * Makes, in this workspace, the integrations a template of integrations carries. A name the
     * workspace already holds is skipped; a connection whose inherited Default Connection cannot
     * be found, or one the file marks as needing a credential, is listed as waiting on the user,
     * as is an MCP Server the file marks so.
     */
    @MutationMapping
    @Transactional
    fun useIntegrationTemplate(
        @Argument workspaceId: Long,
        @Argument id: Long,
    ): IntegrationImportView {
        // Only visibility is required here, not admin.
        access.requireVisible(workspaceId)

        // A template that exists but is not of integrations is reported as missing.
        val template = templates.template(id)?.takeIf { it.ofIntegrations }
            ?: throw IntegrationFileRefusedException("There is no template of integrations $id.")
        // The stored envelope gets the same checks as a file, so one bad entry refuses the whole
        // template before anything is saved.
        val file = readIntegrationsFile(mapper, templates.envelopeOf(template.id))

        val connected = mutableListOf<String>()
        val keyed = mutableListOf<String>()
        val waiting = mutableListOf<IntegrationNeedView>()
        val left = mutableListOf<String>()

        // All connections are made before any MCP Server. Everything runs in one transaction, so a
        // runtime exception midway rolls back what was already saved.
        for (node in file.connections) {
            val name = required(node, "name", "A connection")
            // Names are matched within this workspace only. A name already present goes to
            // skipped, and the existing integration is left unchanged.
            if (connections.findByWorkspaceIdAndName(workspaceId, name) != null) {
                left.add(name)
                continue
            }
            // An absent, null or non-string inherits counts as no inheritance.
            val inherits = node.path("inherits").takeIf { it.isString }?.asString()
            // For example, inherits "Shared" with no Default Connection of that name leaves source
            // null, so the connection is saved with no Default Connection.
            val source = inherits?.let { defaultConnections.findByName(it) }
            val saved = connections.save(connectionFrom(node, workspaceId, source?.id))
            connected.add(saved.name)
            // An inheritance that cannot be found counts as needing a credential even when the
            // file does not mark it.
            val credentialNeeded = node.path("credentialNeeded").asBoolean(false) || (inherits != null && source == null)
            // A found source suppresses the mark: a file marked true whose "Shared" is found is
            // not listed as waiting.
            if (credentialNeeded && source == null) {
                waiting.add(IntegrationNeedView(IntegrationKind.CONNECTION, requireNotNull(saved.id), saved.name))
            }
            audit.record(
                workspaceId,
                WorkspaceAuditCategory.INTEGRATION,
                "Connection ${saved.name} added from template ${template.name}",
            )
        }
        for (node in file.mcpServers) {
            val name = required(node, "name", "An MCP server")
            if (mcpServers.findByWorkspaceIdAndName(workspaceId, name) != null) {
                left.add(name)
                continue
            }
            val saved = mcpServers.save(mcpServerFrom(node, workspaceId))
            keyed.add(saved.name)
            // MCP Servers have no inherited source, so the file's mark alone decides.
            if (node.path("credentialNeeded").asBoolean(false)) {
                waiting.add(IntegrationNeedView(IntegrationKind.MCP_SERVER, requireNotNull(saved.id), saved.name))
            }
            audit.record(
                workspaceId,
                WorkspaceAuditCategory.INTEGRATION,
                "MCP Server ${saved.name} added from template ${template.name}",
            )
        }
        // Each list keeps file order. skipped mixes connection and MCP Server names without saying
        // which is which.
        return IntegrationImportView(connected, keyed, waiting, left)
    }

    /**
     * Each call stamps the current time and the configured version, which is "unknown" when
     * orknux.version is unset.
     */
    private fun fileRoot(): ObjectNode = mapper.createObjectNode().apply {
        put("format", INTEGRATIONS_FILE_FORMAT)
        put("formatVersion", INTEGRATIONS_FILE_VERSION)
        put("producedBy", "Orknux $version")
        put("exportedAt", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
    }
}
