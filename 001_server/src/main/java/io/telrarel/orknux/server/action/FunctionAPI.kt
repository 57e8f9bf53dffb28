package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.chat.ChatSentences
import io.telrarel.orknux.server.library.ScriptLibraryRepository
import io.telrarel.orknux.server.plugin.PluginRepository
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.revision.ComponentRevisionKind
import io.telrarel.orknux.server.revision.ComponentRevisionRecorder
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.variable.VariableNotFoundException
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.workflow.script.ScriptResult
import io.telrarel.orknux.workflow.script.ScriptRunner
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.context.annotation.Lazy
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.support.TransactionTemplate
import tools.jackson.databind.ObjectMapper

/**
 * A workspace's functions over GraphQL: written, checked, imported by one another, run and removed.
 * Code is checked as far as it can be without running it: that it parses in its language (the
 * parser's line and column come back), its name, its parameters, and that its imports are the
 * workspace's own TypeScript functions and make no loop.
 */
@Controller
class FunctionAPI(
    private val functions: WorkflowFunctionRepository,
    private val actions: WorkflowActionRepository,
    private val tools: AgentToolRepository,
    private val variables: WorkspaceVariableRepository,
    private val runner: ScriptRunner,
    private val caller: FunctionCaller,
    private val chat: FunctionChat,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val recycleBin: RecycleBin,
    private val revisions: ComponentRevisionRecorder,
    private val libraryStore: ScriptLibraryRepository,
    transactions: PlatformTransactionManager,
    @Lazy private val sentences: ChatSentences,
    private val plugins: PluginRepository,
) {
    /**
     * The write steps run through this template, so code checks can run before any transaction
     * opens.
     */
    private val writing = TransactionTemplate(transactions)

    @QueryMapping
    fun workspaceFunctions(@Argument workspaceId: Long, @Argument page: Int?, @Argument size: Int?): FunctionPage {
        access.requireVisible(workspaceId)
        // Size defaults to PAGE and is held within 1..PAGE_MOST, sorted by name. E.g. size 0 gives
        // 1, size 1000 gives 500.
        val asked: Pageable = PageRequest.of(page ?: 0, (size ?: PAGE).coerceIn(1, PAGE_MOST), Sort.by("name"))
        return FunctionPage(functions.findByWorkspaceId(workspaceId, asked), ::view)
    }

    @QueryMapping
    fun function(@Argument id: Long): FunctionView {
        val function = held(id)
        // A function with no workspace needs only a signed-in caller.
        function.workspaceId?.let { access.requireVisible(it) } ?: access.requireSignedIn()
        return view(function)
    }

    /** Whether [source] parses as [language]; where not, the parser's message, line and column. */
    @QueryMapping
    fun validateFunction(@Argument source: String, @Argument language: CodeLanguage?): FunctionValidationView {
        access.requireSignedIn()
        // Checks parsing only. TypeScript is assumed when no language is given.
        val checked = runner.validate(source, (language ?: CodeLanguage.TYPESCRIPT).script)
        return FunctionValidationView(checked.valid, checked.message, checked.line, checked.column)
    }

    /** The code that follows the caret in a function being edited; the work lives in `ChatSentences`. */
    @QueryMapping
    fun functionCompletion(@Argument workspaceId: Long, @Argument functionId: Long?, @Argument name: String?, @Argument before: String, @Argument after: String?): String? {
        access.requireVisible(workspaceId)
        // An unsaved function is keyed `<workspaceId>/<name>`, e.g. `7/parse`; a saved one by its
        // id.
        return sentences.inCode(workspaceId, functionId?.toString() ?: "$workspaceId/${name.orEmpty()}", name.orEmpty(), before, after.orEmpty())
    }

    /** The code is checked before the transaction, so that the language starting holds no write lock. */
    @MutationMapping
    fun createFunction(@Argument input: CreateFunctionInput): FunctionView {
        access.requireAdministers(input.workspaceId)
        val language = input.language ?: CodeLanguage.TYPESCRIPT
        // Throws on blank or unparsable code before anything is written.
        val code = codeOf(language, input.source, input.typescript)
        return requireNotNull(writing.execute {
            val function = WorkflowFunction(
                workspaceId = input.workspaceId,
                name = nameOf(input.workspaceId, input.name, null),
                description = described(input.description),
                language = language,
                code = code,
                typescript = input.typescript.takeIf { language == CodeLanguage.TYPESCRIPT },
                returnType = input.returnType ?: ValueType.NONE,
                returnObjectId = input.returnObjectId,
                params = paramsOf(input.params.orEmpty()).toMutableList(),
                externals = externalsOf(input.workspaceId, input.externalVariableIds.orEmpty()).toMutableList(),
                lastModifiedBy = currentUser(),
            )
            // Needs the built function, whose language and workspace decide what may be imported.
            // It has no id yet, so no loop through it can be found.
            function.imports = importsOf(function, input.imports.orEmpty(), input.libraries).toMutableList()
            function.libraries = input.libraries.orEmpty().map { ScriptLibraryImport(it.libraryId, it.name.trim()) }.toMutableList()
            // Runs after params, externals and imports are set, since the count compares against
            // params plus externals.
            requireSignature(function)
            view(functions.save(function)).also {
                audit.record(input.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Function ${it.name} created")
            }
        })
    }

    /** Changes what [input] gives; what it leaves out stays as it is. The code is checked before the transaction, as in [createFunction]. */
    @MutationMapping
    fun updateFunction(@Argument id: Long, @Argument input: UpdateFunctionInput): FunctionView {
        // Read outside the transaction only to compare languages; `updated` loads it again inside.
        val held = editable(id, pluginToo = true)
        val language = input.language ?: held.language
        if (language != held.language) {
            // The held code is in the old language and would not parse as the new one.
            if (input.source == null) throw FunctionLanguageNeedsCodeException(held.name, language)
            // Python functions cannot be imported, so one that others import must stay TypeScript.
            if (language == CodeLanguage.PYTHON) importersOf(held).takeIf { it.isNotEmpty() }
                ?.let { throw FunctionImportedStaysTypeScriptException(held.name, it) }
        }
        // Rechecked when any code part or the language changes, with the held part filling in
        // whatever is not given. Null leaves the code as it is.
        val code = if (input.source != null || input.typescript != null || language != held.language) {
            codeOf(language, input.source ?: held.code, input.typescript ?: held.typescript)
        } else null
        return requireNotNull(writing.execute { updated(id, input, language, code) })
    }

    /**
     * Runs inside the write transaction, so the checks see the row as stored.
     */
    private fun updated(id: Long, input: UpdateFunctionInput, language: CodeLanguage, code: String?): FunctionView {
        val function = editable(id, pluginToo = true)
        val workspaceId = function.workspaceId
        if (workspaceId == null) {
            // A plugin's function keeps its name and takes nothing of one workspace.
            input.name?.takeIf { it.trim() != function.name }?.let { throw FunctionPluginNameHeldException(function.name) }
            if (!input.externalVariableIds.isNullOrEmpty()) throw FunctionPluginNeedsNoWorkspaceException("read a workspace's variables")
            if (!input.imports.isNullOrEmpty() || !input.libraries.isNullOrEmpty()) throw FunctionPluginNeedsNoWorkspaceException("import a workspace's functions or libraries")
            if (input.returnObjectId != null || input.params.orEmpty().any { it.objectId != null }) throw FunctionPluginNeedsNoWorkspaceException("take or give a workspace's objects")
            // editedAt and editedBy are set only here, for functions with no workspace.
            function.editedAt = OffsetDateTime.now()
            function.editedBy = currentUser()
        } else input.name?.let { function.name = nameOf(workspaceId, it, function.id) }
        input.description?.let { function.description = described(it) }
        // Code, TypeScript text and language change together, and only when the code was
        // rechecked.
        if (code != null) {
            function.code = code
            function.typescript = (input.typescript ?: function.typescript).takeIf { language == CodeLanguage.TYPESCRIPT }
            function.language = language
        }
        input.returnType?.let { function.returnType = it }
        input.returnObjectId?.let { function.returnObjectId = it }
        input.params?.let { function.params = paramsOf(it).toMutableList() }
        if (workspaceId != null) {
            input.externalVariableIds?.let { function.externals = externalsOf(workspaceId, it).toMutableList() }
            // Held imports are checked again when none are given, so switching to Python while
            // imports are held is refused.
            val imports = input.imports ?: function.imports.map { ScriptImportInput(it.importedId, it.importName) }
            function.imports = importsOf(function, imports, input.libraries).toMutableList()
            input.libraries?.let { function.libraries = it.map { held -> ScriptLibraryImport(held.libraryId, held.name.trim()) }.toMutableList() }
        }
        // Runs after every change, since params, externals and code all count.
        requireSignature(function)
        function.lastModifiedAt = OffsetDateTime.now()
        function.lastModifiedBy = currentUser()
        return view(functions.save(function).also { revisions.saved(it) }).also {
            // workspaceId is null here for a function with no workspace.
            audit.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Function ${it.name} changed")
        }
    }

    /** Refused while other functions import it, or actions or tools call it. */
    @MutationMapping
    @Transactional
    fun deleteFunction(@Argument id: Long): Boolean {
        // Without pluginToo, built-in and plugin functions are refused, so a workspace id is
        // always present below.
        val function = editable(id)
        val workspaceId = requireNotNull(function.workspaceId)
        importersOf(function).takeIf { it.isNotEmpty() }?.let { throw FunctionImportedException(function.name, it) }
        // Callers are the actions that run it and the workspace's tools that import it. All tools
        // are loaded, unpaged.
        val callers = actions.findByFunctionId(requireNotNull(function.id)).map { it.name } +
            tools.findByWorkspaceId(workspaceId, Pageable.unpaged()).content
                .filter { tool -> tool.imports.any { it.importedId == function.id } }.map { it.name }
        if (callers.isNotEmpty()) throw FunctionInUseException(function.name, callers)
        // Copied to the recycle bin before the row is deleted; its revisions go after.
        recycleBin.bin(function)
        functions.delete(function)
        revisions.forget(ComponentRevisionKind.FUNCTION, id)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Function ${function.name} removed")
        return true
    }

    /**
     * Runs a function with the arguments given by name (JSON each), in the order of its params,
     * then the workspace variables it reads, with [RunFunctionInput.externals] in place of their
     * stored values where given.
     */
    @MutationMapping
    fun runFunction(@Argument input: RunFunctionInput): FunctionRunView {
        access.requireAdministers(input.workspaceId)
        // A function of another workspace reads as not found; one with no workspace runs in any.
        val function = held(input.functionId).takeIf { it.workspaceId == null || it.workspaceId == input.workspaceId }
            ?: throw FunctionNotFoundException(input.functionId)
        val given = input.arguments.orEmpty().associate { it.name to it.json }
        // Follows the params' order. A missing argument takes the param's default, else JSON null.
        // Text that isn't JSON is refused, naming the param.
        val arguments = function.params.map { param -> json(param.name, given[param.name] ?: param.defaultJson ?: "null") }
        val stored = caller.externals(function.externals.map { it.variableId })
        val instead = input.externals.orEmpty().associate { it.name to it.json }
        // Keeps the function's external order, matching overrides by the variable's current name.
        // A variable that no longer exists has no name, so its stored value is used.
        val externals = function.externals.mapIndexed { i, external ->
            val name = variables.findByIdOrNull(external.variableId)?.name
            instead[name]?.let { json(name!!, it) } ?: stored[i]
        }
        val context = mapper.writeValueAsString(
            mapOf("now" to OffsetDateTime.now().toString(), "timestamp" to System.currentTimeMillis(), "workspaceId" to input.workspaceId),
        )
        val result = caller.call(function, arguments, context, input.workspaceId, externals = externals)
        return when (result) {
            is ScriptResult.Returned -> FunctionRunView(true, result.json, null, result.durationMillis.toInt(), true, emptyList())
            is ScriptResult.Failed -> FunctionRunView(false, null, "${function.name} ${result.reason}", result.durationMillis.toInt(), !result.timedOut, emptyList())
        }
    }

    /** One turn of the chat about a function: the model's answer, and the rewrite it offers beside the code, if any. */
    @MutationMapping
    fun functionChat(
        @Argument workspaceId: Long,
        @Argument functionId: Long?,
        @Argument name: String?,
        @Argument code: String,
        @Argument modelId: Long,
        @Argument turns: List<FunctionChatTurnInput>,
        @Argument language: CodeLanguage?,
    ): FunctionAnswerView {
        access.requireAdministers(workspaceId)
        val said = turns.map { io.telrarel.orknux.connector.model.ChatTurn(it.role, it.content) }
        val answer = chat.answer(workspaceId, functionId, name.orEmpty(), code, modelId, said, currentUser(), language ?: CodeLanguage.TYPESCRIPT)
        return FunctionAnswerView(answer.answer, answer.suggestion?.let { FunctionCodeSuggestionView(it.code, it.note) })
    }

    private fun held(id: Long): WorkflowFunction = functions.findByIdOrNull(id) ?: throw FunctionNotFoundException(id)

    /**
     * A function this person may change: a workspace's own, in a workspace they administer; with
     * [pluginToo], a plugin's, for an administrator.
     */
    private fun editable(id: Long, pluginToo: Boolean = false): WorkflowFunction {
        val function = held(id)
        when (function.scope) {
            FunctionScope.EMBEDDED -> throw FunctionBuiltInException(function.name)
            FunctionScope.PLUGIN -> if (pluginToo) access.requireAdmin() else throw FunctionExternallyManagedException(function.name)
            FunctionScope.WORKSPACE -> access.requireAdministers(requireNotNull(function.workspaceId))
        }
        return function
    }

    /** Refuses code that takes another number of arguments than its params and externals. */
    private fun requireSignature(function: WorkflowFunction) {
        // Code whose count cannot be read (no main, `...rest`, `*args`) is let through. E.g.
        // `main(a, b, c)` passes with two params and one external.
        val found = argumentsTaken(function.code, function.language) ?: return
        if (found != function.params.size + function.externals.size) throw FunctionSignatureMismatchException(found, function.params.size, function.externals.size)
    }

    private fun json(name: String, text: String): String =
        runCatching { mapper.writeValueAsString(mapper.readTree(text)) }
            .getOrElse { throw FunctionArgumentInvalidException(name, it.message) }

    private fun nameOf(workspaceId: Long, said: String, self: Long?): String {
        val name = said.trim()
        // Checked after trimming, but the refusal shows the name as given.
        if (!NAME.matches(name)) throw FunctionNameInvalidException(said)
        // `self` skips the function's own row, so keeping a name on update is allowed.
        functions.findByWorkspaceIdAndName(workspaceId, name)?.takeIf { it.id != self }?.let { throw FunctionNameTakenException(name) }
        return name
    }

    private fun described(said: String?): String? =
        said?.also { if (it.length > DESCRIPTION_LIMIT) throw FunctionDescriptionTooLongException(it.length, DESCRIPTION_LIMIT) }

    private fun paramsOf(asked: List<FunctionParamInput>): List<FunctionParam> = asked.map {
        val name = it.name.trim()
        if (!PARAM.matches(name)) throw FunctionParamInvalidException(it.name)
        // OBJECT needs an objectId; any other type drops the one given.
        if (it.type == ValueType.OBJECT && it.objectId == null) throw FunctionObjectRequiredException(name)
        FunctionParam(name = name, type = it.type, objectId = it.objectId.takeIf { _ -> it.type == ValueType.OBJECT })
    }

    /**
     * What runs, once it parses: for TypeScript, the JavaScript compiled from it, saved together with
     * it; for Python, the code as written.
     */
    private fun codeOf(language: CodeLanguage, source: String?, typescript: String?): String {
        val code = when (language) {
            CodeLanguage.TYPESCRIPT -> {
                // Missing TypeScript is reported before missing JavaScript. Only the JavaScript is
                // parsed and run.
                if (typescript.isNullOrBlank()) throw FunctionCodeIncompleteException("TypeScript")
                if (source.isNullOrBlank()) throw FunctionCodeIncompleteException("JavaScript")
                source
            }
            CodeLanguage.PYTHON -> if (source.isNullOrBlank()) throw FunctionCodeIncompleteException("Python") else source
        }
        val checked = runner.validate(code, language.script)
        if (!checked.valid) {
            throw FunctionSourceInvalidException(
                (checked.line?.let { "Line $it${checked.column?.let { c -> ", column $c" } ?: ""}: " } ?: "") + (checked.message ?: "it does not parse"),
            )
        }
        return code
    }

    private fun externalsOf(workspaceId: Long, ids: List<Long>): List<FunctionExternal> = ids.map { id ->
        variables.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId } ?: throw VariableNotFoundException(id)
        FunctionExternal(id)
    }

    /**
     * The imports of [function], checked: a Python function imports nothing; each import is one of
     * the workspace's own TypeScript functions, under a name a script can call it by and used once,
     * and importing it makes no loop.
     */
    private fun importsOf(function: WorkflowFunction, asked: List<ScriptImportInput>, libraries: List<ScriptLibraryImportInput>?): List<ScriptImport> {
        if (function.language == CodeLanguage.PYTHON && (asked.isNotEmpty() || !libraries.isNullOrEmpty())) {
            throw FunctionPythonImportsException(function.name)
        }
        // Libraries and imports share one name set, so a name cannot point to both.
        val names = mutableSetOf<String>()
        libraries.orEmpty().forEach {
            if (!NAME.matches(it.name.trim())) throw ImportNameInvalidException(it.name)
            if (!names.add(it.name.trim())) throw ImportNameTakenException(it.name.trim())
            // A library of another workspace reads as not found.
            libraryStore.findByIdOrNull(it.libraryId)?.takeIf { held -> held.workspaceId == function.workspaceId } ?: throw ImportNotFoundException(it.libraryId)
        }
        return asked.map { import ->
            val name = import.name.trim()
            if (!NAME.matches(name)) throw ImportNameInvalidException(import.name)
            if (!names.add(name)) throw ImportNameTakenException(name)
            val imported = functions.findByIdOrNull(import.functionId)
                ?.takeIf { it.workspaceId == function.workspaceId || it.scope != FunctionScope.WORKSPACE }
                ?: throw ImportNotFoundException(import.functionId)
            if (imported.scope != FunctionScope.WORKSPACE) throw ImportNotEditableException(imported.name)
            if (imported.language == CodeLanguage.PYTHON) throw ImportPythonException(imported.name)
            loopThrough(function, imported)?.let { throw ImportCycleException(it) }
            ScriptImport(requireNotNull(imported.id), name)
        }
    }

    /** The names along an import path from [imported] back to [function], if there is one. */
    private fun loopThrough(function: WorkflowFunction, imported: WorkflowFunction): List<String>? {
        // Depth-first through stored imports; `seen` stops loops that don't pass through
        // [function]. E.g. A imports B and B imports C: giving C an import of A yields [C, A, B,
        // C].
        fun walk(at: WorkflowFunction, path: List<String>, seen: Set<Long>): List<String>? {
            if (function.id != null && at.id == function.id) return path
            if (at.id in seen) return null
            return at.imports.firstNotNullOfOrNull { next ->
                functions.findByIdOrNull(next.importedId)?.let { walk(it, path + it.name, seen + requireNotNull(at.id)) }
            }
        }
        return walk(imported, listOf(function.name, imported.name), emptySet())
    }

    /** The names of the functions of the workspace that import [function]. */
    private fun importersOf(function: WorkflowFunction): List<String> =
        function.workspaceId?.let { functions.findByWorkspaceId(it) }.orEmpty()
            .filter { other -> other.id != function.id && other.imports.any { it.importedId == function.id } }
            .map { it.name }

    private fun signature(function: WorkflowFunction): String =
        "${function.name}(${function.params.joinToString(", ") { "${it.name}: ${typeScriptType(it.type)}" }}): ${typeScriptType(function.returnType)}"

    private fun view(function: WorkflowFunction): FunctionView = FunctionView(
        id = requireNotNull(function.id),
        workspaceId = function.workspaceId,
        scope = function.scope,
        editable = function.scope != FunctionScope.EMBEDDED,
        plugin = function.pluginId?.let { plugins.findByIdOrNull(it) }?.let { FunctionPluginView(requireNotNull(it.id), it.name, it.enabled) },
        name = function.name,
        description = function.description,
        language = function.language,
        source = function.code,
        typescript = function.typescript,
        returnType = function.returnType,
        returnObjectId = function.returnObjectId,
        returnObjectName = null,
        params = function.params.map { FunctionParamView(it.name, it.type, it.objectId, null) },
        externals = function.externals.mapNotNull { e ->
            variables.findByIdOrNull(e.variableId)?.let { FunctionExternalView(e.variableId, it.name, it.type) }
        },
        timeoutSeconds = function.timeoutSeconds,
        imports = function.imports.map { import ->
            ScriptImportView(import.importedId, import.importName, functions.findByIdOrNull(import.importedId)?.let {
                ImportedFunctionView(it.name, it.description, signature(it), it.returnType, null)
            })
        },
        libraries = function.libraries.map { ScriptLibraryImportView(it.libraryId, it.importName) },
        signature = signature(function),
        lastModifiedAt = function.lastModifiedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        lastModifiedBy = function.lastModifiedBy,
        editedAt = function.editedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        editedBy = function.editedBy,
    )

    /**
     * Reads `system` when there is no authentication.
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    companion object {
        /** A name a script can call a function or an import by. */
        val NAME = Regex("[A-Za-z_][A-Za-z0-9_]{0,63}")

        /** A name a parameter can have. */
        val PARAM = Regex("[A-Za-z_][A-Za-z0-9_]{0,63}")

        const val DESCRIPTION_LIMIT = 2000
        const val PAGE = 50
        const val PAGE_MOST = 500
    }
}
