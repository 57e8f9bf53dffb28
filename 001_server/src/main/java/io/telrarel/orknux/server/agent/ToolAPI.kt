package io.telrarel.orknux.server.agent

import io.telrarel.orknux.workflow.script.ScriptRunner
import io.telrarel.orknux.server.action.argumentsTaken
import io.telrarel.orknux.server.action.CodeLanguage
import io.telrarel.orknux.server.action.FunctionExternalView
import io.telrarel.orknux.server.action.FunctionParam
import io.telrarel.orknux.server.action.FunctionScope
import io.telrarel.orknux.server.action.ImportNotEditableException
import io.telrarel.orknux.server.action.ImportNotFoundException
import io.telrarel.orknux.server.action.ScriptImport
import io.telrarel.orknux.server.action.ScriptImportView
import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.action.typeScriptType
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.revision.ComponentRevisionKind
import io.telrarel.orknux.server.revision.ComponentRevisionRecorder
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.variable.VariableNotFoundException
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/**
 * A workspace's own tools over GraphQL. A tool is stored with what the model is shown of it (its
 * description and the JSON schema of its parameters) and the code the script runner runs; here it
 * is checked as far as that goes without running it: its name, its parameters, its lengths, and
 * that its code is whole for its language.
 */
@Controller
class ToolAPI(
    private val tools: AgentToolRepository,
    private val agents: AgentRepository,
    private val variables: WorkspaceVariableRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val recycleBin: RecycleBin,
    private val revisions: ComponentRevisionRecorder,
    private val runner: ScriptRunner,
    private val functions: WorkflowFunctionRepository,
) {

    @QueryMapping
    fun workspaceTools(@Argument workspaceId: Long): List<ToolView> {
        access.requireVisible(workspaceId)
        return tools.findByWorkspaceId(workspaceId, Pageable.unpaged(Sort.by("name"))).content.map(::view)
    }

    @QueryMapping
    fun tool(@Argument id: Long): ToolView {
        val tool = held(id)
        access.requireVisible(tool.workspaceId)
        return view(tool)
    }

    @MutationMapping
    @Transactional
    fun createTool(@Argument input: CreateToolInput): ToolView {
        access.requireAdministers(input.workspaceId)
        val name = nameOf(input.workspaceId, input.name, null)
        val language = input.language ?: CodeLanguage.TYPESCRIPT
        val params = paramsOf(input.params.orEmpty())
        val tool = AgentTool(
            workspaceId = input.workspaceId,
            name = name,
            description = described(input.description),
            summary = summarised(input.summary),
            language = language,
            inputSchema = schemaOf(params),
            code = codeOf(language, input.source, input.typescript),
            typescript = input.typescript.takeIf { language == CodeLanguage.TYPESCRIPT },
            params = params.toMutableList(),
            externals = externalsOf(input.workspaceId, input.externalVariableIds.orEmpty()).toMutableList(),
            imports = importsOf(input.workspaceId, name, language, input.imports.orEmpty().map { ScriptImport(it.functionId, it.name) }, input.libraries).toMutableList(),
            lastModifiedBy = currentUser(),
        )
        requireSignature(tool)
        return view(tools.save(tool)).also {
            audit.record(input.workspaceId, WorkspaceAuditCategory.AGENT, "Tool ${it.name} created")
        }
    }

    /** Changes what [input] gives; what it leaves out stays as it is. */
    @MutationMapping
    @Transactional
    fun updateTool(@Argument id: Long, @Argument input: UpdateToolInput): ToolView {
        val tool = held(id)
        access.requireAdministers(tool.workspaceId)
        input.name?.let { tool.name = nameOf(tool.workspaceId, it, tool.id) }
        input.description?.let { tool.description = described(it) }
        input.summary?.let { tool.summary = summarised(it) }
        val language = input.language ?: tool.language
        // A new language comes with code written in it.
        if (language != tool.language && input.source == null) throw ToolLanguageNeedsCodeException(tool.name, language)
        if (input.source != null || input.typescript != null || language != tool.language) {
            tool.code = codeOf(language, input.source ?: tool.code, input.typescript ?: tool.typescript)
            tool.typescript = (input.typescript ?: tool.typescript).takeIf { language == CodeLanguage.TYPESCRIPT }
            tool.language = language
        }
        input.params?.let {
            tool.params = paramsOf(it).toMutableList()
            tool.inputSchema = schemaOf(tool.params)
        }
        input.externalVariableIds?.let { tool.externals = externalsOf(tool.workspaceId, it).toMutableList() }
        val imports = input.imports?.map { ScriptImport(it.functionId, it.name) } ?: tool.imports
        tool.imports = importsOf(tool.workspaceId, tool.name, tool.language, imports, input.libraries).toMutableList()
        requireSignature(tool)
        tool.lastModifiedAt = OffsetDateTime.now()
        tool.lastModifiedBy = currentUser()
        return view(tools.save(tool).also { revisions.saved(it) }).also {
            audit.record(tool.workspaceId, WorkspaceAuditCategory.AGENT, "Tool ${it.name} changed")
        }
    }

    /** Refused while agents of the workspace hold the tool. */
    @MutationMapping
    @Transactional
    fun deleteTool(@Argument id: Long): Boolean {
        val tool = held(id)
        access.requireAdministers(tool.workspaceId)
        val holders = agents.findByWorkspaceId(tool.workspaceId, Sort.by("name"))
            .filter { tool.name in it.tools || tool.name in it.requiredTools || tool.name in it.delegatedTools }
            .map { it.name }
        if (holders.isNotEmpty()) throw ToolInUseException(tool.name, holders)
        recycleBin.bin(tool)
        tools.delete(tool)
        revisions.forget(ComponentRevisionKind.TOOL, id)
        audit.record(tool.workspaceId, WorkspaceAuditCategory.AGENT, "Tool ${tool.name} removed")
        return true
    }

    private fun held(id: Long): AgentTool = tools.findByIdOrNull(id) ?: throw ToolNotFoundException(id)

    private fun nameOf(workspaceId: Long, said: String, self: Long?): String {
        val name = said.trim()
        if (!NAME.matches(name)) throw ToolNameInvalidException(said)
        tools.findByWorkspaceIdAndName(workspaceId, name)?.takeIf { it.id != self }?.let { throw ToolNameTakenException(name) }
        return name
    }

    private fun described(said: String?): String? =
        said?.also { if (it.length > DESCRIPTION_LIMIT) throw ToolDescriptionTooLongException(it.length, DESCRIPTION_LIMIT) }

    private fun summarised(said: String?): String? =
        said?.also { if (it.length > SUMMARY_LIMIT) throw ToolSummaryTooLongException(it.length, SUMMARY_LIMIT) }

    private fun paramsOf(asked: List<ToolParamInput>): List<FunctionParam> {
        val seen = mutableSetOf<String>()
        return asked.map {
            val name = it.name.trim()
            if (!PARAM.matches(name)) throw ToolParamInvalidException(it.name)
            if (!seen.add(name)) throw ToolParamDuplicateException(name)
            if (it.type == ValueType.OBJECT && it.objectId == null) throw ToolObjectRequiredException(name)
            FunctionParam(name = name, type = it.type, objectId = it.objectId)
        }
    }

    /**
     * What runs, once it parses: for TypeScript, the JavaScript compiled from it, saved together
     * with it; for Python, the code as written.
     */
    private fun codeOf(language: CodeLanguage, source: String?, typescript: String?): String {
        val code = when (language) {
            CodeLanguage.TYPESCRIPT -> {
                if (typescript.isNullOrBlank()) throw ToolCodeIncompleteException("TypeScript")
                if (source.isNullOrBlank()) throw ToolCodeIncompleteException("JavaScript")
                source
            }
            CodeLanguage.PYTHON -> if (source.isNullOrBlank()) throw ToolCodeIncompleteException("Python") else source
        }
        val checked = runner.validate(code, language.script)
        if (!checked.valid) {
            throw ToolSourceInvalidException(
                (checked.line?.let { "Line $it${checked.column?.let { c -> ", column $c" } ?: ""}: " } ?: "") + (checked.message ?: "it does not parse"),
            )
        }
        return code
    }

    /** Refuses code that takes another number of arguments than its params and externals. */
    private fun requireSignature(tool: AgentTool) {
        val found = argumentsTaken(tool.code, tool.language) ?: return
        if (found != tool.params.size + tool.externals.size) throw ToolSignatureMismatchException(found, tool.params.size, tool.externals.size)
    }

    private fun externalsOf(workspaceId: Long, ids: List<Long>): List<Long> = ids.onEach { id ->
        variables.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId } ?: throw VariableNotFoundException(id)
    }

    /**
     * A Python tool imports neither the workspace's JavaScript functions nor its libraries; no tool imports
     * a plugin's function, which runs only through its plugin, as a function's import is refused, nor
     * a function that is not there or is another workspace's.
     */
    private fun importsOf(workspaceId: Long, name: String, language: CodeLanguage, imports: List<ScriptImport>, libraries: List<*>?): List<ScriptImport> {
        if (language == CodeLanguage.PYTHON && (imports.isNotEmpty() || !libraries.isNullOrEmpty())) throw ToolPythonImportsException(name)
        imports.forEach {
            val imported = functions.findByIdOrNull(it.importedId)?.takeIf { f -> f.workspaceId == workspaceId || f.scope != FunctionScope.WORKSPACE }
                ?: throw ImportNotFoundException(it.importedId)
            if (imported.scope != FunctionScope.WORKSPACE) throw ImportNotEditableException(imported.name)
        }
        return imports
    }

    /** The JSON schema the model is shown: each declared parameter, all of them required. */
    private fun schemaOf(params: List<FunctionParam>): String = mapper.writeValueAsString(
        mapOf(
            "type" to "object",
            "properties" to params.associate { it.name to mapOf("type" to jsonType(it.type)) },
            "required" to params.map { it.name },
        ),
    )

    private fun jsonType(type: ValueType): String = when (type) {
        ValueType.STRING -> "string"
        ValueType.NUMBER -> "number"
        ValueType.BOOLEAN -> "boolean"
        ValueType.ARRAY -> "array"
        ValueType.NONE -> "null"
        ValueType.OBJECT, ValueType.MAP, ValueType.CONNECTION -> "object"
    }

    private fun view(tool: AgentTool): ToolView = ToolView(
        id = requireNotNull(tool.id),
        workspaceId = tool.workspaceId,
        name = tool.name,
        description = tool.description,
        summary = tool.summary,
        language = tool.language,
        source = tool.code,
        typescript = tool.typescript.orEmpty(),
        params = tool.params.map { ToolParamView(it.name, it.type, it.objectId, null) },
        externals = tool.externals.mapNotNull { id -> variables.findByIdOrNull(id)?.let { FunctionExternalView(id, it.name, it.type) } },
        timeoutSeconds = tool.timeoutSeconds,
        imports = tool.imports.map { ScriptImportView(it.importedId, it.importName, null) },
        libraries = emptyList(),
        signature = "${tool.name}(${tool.params.joinToString(", ") { "${it.name}: ${typeScriptType(it.type)}" }})",
        enabled = tool.enabled,
        lastModifiedAt = tool.lastModifiedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        lastModifiedBy = tool.lastModifiedBy,
    )

    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    companion object {
        /** A name an agent can call a tool by. */
        val NAME = Regex("[A-Za-z][A-Za-z0-9_]{0,63}")

        /** A name a parameter can have. */
        val PARAM = Regex("[A-Za-z_][A-Za-z0-9_]{0,63}")

        const val DESCRIPTION_LIMIT = 2000
        const val SUMMARY_LIMIT = 200
    }
}
