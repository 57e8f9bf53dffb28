package io.telrarel.orknux.server.variable

import io.telrarel.orknux.connector.connection.McpServerRepository
import io.telrarel.orknux.connector.model.ModelProviderRepository
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.embedded.SearchSettings
import io.telrarel.orknux.server.plugin.PluginDeclarations
import io.telrarel.orknux.server.plugin.PluginRepository
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.recyclebin.enumAt
import io.telrarel.orknux.server.recyclebin.textAt
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.sharing.ShareKind
import io.telrarel.orknux.server.sharing.WorkspaceSharing
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * A workspace's variable catalogs and variables over GraphQL. Whoever sees the workspace lists
 * them, with plain values and without secrets' values; a secret's value is read alone, by those
 * the access rules let read secrets; whoever administers the workspace changes them.
 */
@Controller
class VariableAPI(
    private val catalogs: VariableCatalogRepository,
    private val variables: WorkspaceVariableRepository,
    private val sharing: WorkspaceSharing,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val recycleBin: RecycleBin,
    private val functions: WorkflowFunctionRepository,
    private val providers: ModelProviderRepository,
    private val mcpServers: McpServerRepository,
    private val search: SearchSettings,
    private val plugins: PluginRepository,
    private val declarations: PluginDeclarations,
) {

    @QueryMapping
    fun variableCatalogs(@Argument workspaceId: Long): List<VariableCatalogView> {
        // Anyone who sees the workspace lists its catalogs.
        access.requireVisible(workspaceId)
        return catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).map(::view)
    }

    /** A page of the workspace's variables, of catalog [catalogId] alone when it is given. */
    @QueryMapping
    fun variables(@Argument workspaceId: Long, @Argument catalogId: Long?, @Argument page: Int?, @Argument size: Int?): VariablePage {
        access.requireVisible(workspaceId)
        // Sorted by name; page 0 and 50 per page unless asked otherwise.
        val asked = PageRequest.of(page ?: 0, size ?: DEFAULT_PAGE, Sort.by("name"))
        // A catalog of another workspace is refused as not found, like a missing one.
        val found = if (catalogId == null) variables.findByWorkspaceId(workspaceId, asked)
            else variables.findByCatalogId(heldCatalog(catalogId).also { requireOwn(it, workspaceId) }.id!!, asked)
        return VariablePage(found, ::view)
    }

    /** A secret's value, for those who may read the workspace's secrets. */
    @QueryMapping
    fun variableValue(@Argument id: Long): String? {
        val variable = held(id)
        // A secret needs the secret-reader right; a plain value only needs the workspace to be
        // visible.
        if (variable.kind == VariableKind.SECRET) access.requireSecretReader(variable.workspaceId)
        else access.requireVisible(variable.workspaceId)
        return variable.value
    }

    @MutationMapping
    @Transactional
    fun createVariableCatalog(@Argument workspaceId: Long, @Argument name: String): VariableCatalogView {
        access.requireAdministers(workspaceId)
        // The name is trimmed, bounded and free in the workspace before saving.
        val catalog = VariableCatalog(workspaceId = workspaceId, name = catalogNameOf(workspaceId, name, null), createdBy = currentUser())
        return view(catalogs.save(catalog)).also {
            audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Variable catalog ${it.name} created")
        }
    }

    @MutationMapping
    @Transactional
    fun renameVariableCatalog(@Argument id: Long, @Argument name: String): VariableCatalogView {
        val catalog = heldCatalog(id)
        access.requireAdministers(catalog.workspaceId)
        val was = catalog.name
        catalog.name = catalogNameOf(catalog.workspaceId, name, catalog.id)
        return view(catalogs.save(catalog)).also {
            audit.record(catalog.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Variable catalog $was renamed ${it.name}")
        }
    }

    /** Removes an empty catalog, ending the shares of it. */
    @MutationMapping
    @Transactional
    fun deleteVariableCatalog(@Argument id: Long): Boolean {
        val catalog = heldCatalog(id)
        access.requireAdministers(catalog.workspaceId)
        // Only an empty catalog is removed; the refusal names how many variables it holds.
        val held = variables.countByCatalogId(id).toInt()
        if (held > 0) throw VariableCatalogNotEmptyException(catalog.name, held)
        // Shares of the catalog end before it goes, so none point at a removed catalog.
        sharing.removed(ShareKind.VARIABLE_CATALOG, id)
        catalogs.delete(catalog)
        audit.record(catalog.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Variable catalog ${catalog.name} removed")
        return true
    }

    @MutationMapping
    @Transactional
    fun createVariable(@Argument input: CreateVariableInput): VariableView {
        access.requireAdministers(input.workspaceId)
        val catalog = heldCatalog(input.catalogId).also { requireOwn(it, input.workspaceId) }
        val name = nameOf(catalog, input.name, null)
        // A custom type must be declared by some enabled plugin.
        input.customType?.let { type ->
            if (plugins.findAllByOrderByNameAsc().none { it.enabled && type in declarations.readNames(it.declaredTypes) }) throw VariableTypeUnknownException(type)
        }
        val variable = WorkspaceVariable(
            workspaceId = input.workspaceId,
            catalogId = input.catalogId,
            name = name,
            description = input.description,
            type = input.type,
            kind = input.kind,
            elementType = input.elementType,
            customType = input.customType,
            typeArguments = input.typeArguments,
            value = valueOf(name, input.type, input.value),
            lastModifiedBy = currentUser(),
        )
        // The value was checked against its type when the variable was built.
        return view(variables.save(variable)).also {
            audit.record(input.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Variable ${it.name} created in ${catalog.name}")
        }
    }

    /** Changes what is given; what is left out stays as it is. */
    @MutationMapping
    @Transactional
    fun updateVariable(
        @Argument id: Long,
        @Argument name: String?,
        @Argument description: String?,
        @Argument kind: VariableKind?,
        @Argument value: String?,
    ): VariableView {
        val variable = held(id)
        access.requireAdministers(variable.workspaceId)
        val catalog = heldCatalog(variable.catalogId)
        // A new name is checked in the catalog, skipping the variable itself.
        name?.let { variable.name = nameOf(catalog, it, variable.id) }
        description?.let { variable.description = it }
        kind?.let {
            // A plain value shows in listings, so a secret cannot become one while something reads
            // it as a credential.
            if (variable.kind == VariableKind.SECRET && it == VariableKind.VALUE) {
                credentialReaders(variable).takeIf { readers -> readers.isNotEmpty() }?.let { readers -> throw VariableSecrecyHeldException(variable.name, readers) }
            }
            variable.kind = it
        }
        // The new value is checked against the type it already has; the type itself never changes
        // here.
        value?.let { variable.value = valueOf(variable.name, variable.type, it) }
        variable.lastModifiedAt = OffsetDateTime.now()
        variable.lastModifiedBy = currentUser()
        return view(variables.save(variable)).also {
            audit.record(variable.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Variable ${it.name} changed")
        }
    }

    @MutationMapping
    @Transactional
    fun deleteVariable(@Argument id: Long): Boolean {
        val variable = held(id)
        access.requireAdministers(variable.workspaceId)
        // Refused while any function of the workspace takes this variable as an external.
        functions.findByWorkspaceId(variable.workspaceId).filter { f -> f.externals.any { it.variableId == id } }.map { it.name }
            .takeIf { it.isNotEmpty() }?.let { throw VariableInUseException(variable.name, it) }
        // Refused while a provider, MCP server or the web search reads it as a credential.
        credentialReaders(variable).takeIf { it.isNotEmpty() }?.let { throw VariableHeldAsCredentialException(variable.name, it) }
        // Binned with every field recreate reads back, the value included.
        recycleBin.bin(
            variable,
            mapOf(
                "name" to variable.name, "description" to variable.description, "type" to variable.type.name,
                "kind" to variable.kind.name, "elementType" to variable.elementType?.name, "customType" to variable.customType,
                "typeArguments" to variable.typeArguments, "value" to variable.value,
            ),
        )
        variables.delete(variable)
        audit.record(variable.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Variable ${variable.name} removed")
        return true
    }

    /**
     * Files a variable from the recycle bin again: in its catalog when that is still in the
     * workspace, else in the workspace's first catalog; refused when its name is taken there.
     */
    @Transactional
    fun recreate(workspaceId: Long, catalogId: Long?, held: JsonNode): VariableView {
        // Its old catalog only counts while still in this workspace; else the first by name; with
        // none, not found, naming the asked id or 0.
        val catalog = catalogId?.let { catalogs.findByIdOrNull(it) }?.takeIf { it.workspaceId == workspaceId }
            ?: catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).firstOrNull()
            ?: throw VariableCatalogNotFoundException(catalogId ?: 0)
        // The name is checked again, as another variable may have taken it since.
        val variable = WorkspaceVariable(
            workspaceId = workspaceId,
            catalogId = requireNotNull(catalog.id),
            name = nameOf(catalog, held.textAt("name").orEmpty(), null),
            description = held.textAt("description"),
            type = requireNotNull(held.enumAt<VariableType>("type")),
            kind = requireNotNull(held.enumAt<VariableKind>("kind")),
            elementType = held.enumAt<VariableType>("elementType"),
            customType = held.textAt("customType"),
            typeArguments = held.textAt("typeArguments"),
            value = held.textAt("value"),
            lastModifiedBy = currentUser(),
        )
        return view(variables.save(variable))
    }

    /** What reads [variable] as its credential: model providers, MCP servers, the workspace's web search. */
    private fun credentialReaders(variable: WorkspaceVariable): List<String> =
        providers.findAll().filter { it.secretVariableId == variable.id }.map { "model provider ${it.name}" } +
            mcpServers.findAll().filter { it.secretVariableId == variable.id }.map { "MCP server ${it.name}" } +
            listOfNotNull("web search".takeIf { search.reads(variable.workspaceId, requireNotNull(variable.id)) })

    private fun held(id: Long): WorkspaceVariable = variables.findByIdOrNull(id) ?: throw VariableNotFoundException(id)

    private fun heldCatalog(id: Long): VariableCatalog = catalogs.findByIdOrNull(id) ?: throw VariableCatalogNotFoundException(id)

    private fun requireOwn(catalog: VariableCatalog, workspaceId: Long) {
        // A catalog of another workspace is refused as not found.
        if (catalog.workspaceId != workspaceId) throw VariableCatalogNotFoundException(requireNotNull(catalog.id))
    }

    private fun catalogNameOf(workspaceId: Long, said: String, self: Long?): String {
        val name = said.trim()
        // Trimmed first: "  ops " is stored as "ops"; empty or over 120 characters is refused.
        if (name.isEmpty() || name.length > NAME_LENGTH) throw VariableCatalogNameInvalidException(said, NAME_LENGTH)
        catalogs.findByWorkspaceIdAndName(workspaceId, name)?.takeIf { it.id != self }?.let { throw VariableCatalogNameTakenException(name) }
        return name
    }

    /** A name a function can take the variable as an argument by, free in its catalog. */
    private fun nameOf(catalog: VariableCatalog, said: String, self: Long?): String {
        val name = said.trim()
        // NAME takes 1 to 120 characters, a letter first: "api_key2" passes, "2key" and "my-key"
        // fail.
        if (!NAME.matches(name)) throw VariableNameInvalidException(said)
        variables.findByCatalogIdAndName(requireNotNull(catalog.id), name)?.takeIf { it.id != self }
            ?.let { throw VariableNameTakenException(name, catalog.name) }
        return name
    }

    /** [value] when it reads as a [type]; an empty value is none. */
    private fun valueOf(name: String, type: VariableType, value: String?): String? {
        // Null and empty are kept as given, unchecked; either counts as unset in the view.
        if (value.isNullOrEmpty()) return value
        when (type) {
            VariableType.STRING -> {}
            // Checked trimmed but stored as given: " 42 " passes and keeps its spaces.
            VariableType.NUMBER -> value.trim().toBigDecimalOrNull() ?: throw VariableValueInvalidException(name, "\"$value\" is not a number")
            // Only lowercase "true" and "false" pass; "True" and "yes" are refused.
            VariableType.BOOLEAN -> if (value.trim() != "true" && value.trim() != "false") throw VariableValueInvalidException(name, "a yes or no is true or false")
            // "[1,2]" passes; an object such as {"a":1}, or text that is not JSON, is refused.
            VariableType.LIST -> runCatching { mapper.readTree(value) }.getOrNull()?.takeIf { it.isArray }
                ?: throw VariableValueInvalidException(name, "a list is a JSON array")
        }
        // The value is stored as given, never normalised.
        return value
    }

    private fun view(catalog: VariableCatalog) = VariableCatalogView(
        id = requireNotNull(catalog.id),
        workspaceId = catalog.workspaceId,
        name = catalog.name,
        variableCount = variables.countByCatalogId(requireNotNull(catalog.id)).toInt(),
        createdAt = catalog.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        createdBy = catalog.createdBy,
    )

    private fun view(variable: WorkspaceVariable) = VariableView(
        id = requireNotNull(variable.id),
        workspaceId = variable.workspaceId,
        catalogId = variable.catalogId,
        name = variable.name,
        description = variable.description,
        type = variable.type,
        kind = variable.kind,
        elementType = variable.elementType,
        customType = variable.customType,
        typeArguments = variable.typeArguments,
        // A secret's value is read alone, through variableValue.
        value = variable.value.takeIf { variable.kind == VariableKind.VALUE },
        set = !variable.value.isNullOrEmpty(),
        lastModifiedAt = variable.lastModifiedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        lastModifiedBy = variable.lastModifiedBy,
    )

    /**
     * Changes made with no authentication are recorded as by "system".
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    companion object {
        const val DEFAULT_PAGE = 50
        /**
         * The same 120 as NAME's length limit for variables.
         */
        const val NAME_LENGTH = 120

        /** Letters, digits and underscores, starting with a letter. */
        val NAME = Regex("[A-Za-z][A-Za-z0-9_]{0,119}")
    }
}
