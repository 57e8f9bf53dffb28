package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.server.action.FunctionParam
import io.telrarel.orknux.server.action.FunctionScope
import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.action.WorkflowActionRepository
import io.telrarel.orknux.server.action.WorkflowFunction
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.action.ScriptTimeouts
import io.telrarel.orknux.server.agent.PluginSkills
import io.telrarel.orknux.server.attachment.DEFAULT_PLUGIN_SOURCE_KB
import io.telrarel.orknux.server.obj.ObjectProperty
import io.telrarel.orknux.server.obj.PropertyKind
import io.telrarel.orknux.server.obj.WorkflowObject
import io.telrarel.orknux.server.obj.WorkflowObjectRepository
import io.telrarel.orknux.server.security.AdminRequiredException
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workflow.WorkflowNodeRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.workflow.script.PluginLibraryFile
import io.telrarel.orknux.workflow.script.PluginRunner
import io.telrarel.orknux.workflow.script.ScriptResult
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.security.MessageDigest
import java.time.Duration
import java.time.OffsetDateTime
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.support.TransactionTemplate
import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.multipart.MultipartFile
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/** The version of the plugin interface this server runs plugins of. */
const val PLUGIN_API_VERSION = 1

/**
 * Plugins, installed by administrators: uploaded (`POST /api/plugins`, multipart `file`), fetched
 * from an address or from the marketplace. A plugin's code is run once on arrival to read what it
 * declares; it runs for agents and connections only once its permissions are accepted, which
 * enables it. Each workspace sets the parameters it declares.
 */
@Controller
class PluginAPI(
    private val plugins: PluginRepository,
    private val code: PluginCodeRepository,
    private val libraries: PluginLibraryRepository,
    private val declarations: PluginDeclarations,
    private val permissions: PluginPermissions,
    private val capabilities: PluginCapabilities,
    private val parameters: PluginParameters,
    private val runner: PluginRunner,
    private val marketplace: Marketplace,
    private val timeouts: ScriptTimeouts,
    private val pluginSkills: PluginSkills,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    transactions: PlatformTransactionManager,
    private val functions: WorkflowFunctionRepository,
    private val actions: WorkflowActionRepository,
    private val tools: AgentToolRepository,
    private val objects: WorkflowObjectRepository,
    private val nodes: WorkflowNodeRepository,
    private val overrides: PluginOverrides,
    private val sources: PluginSources,
) {
    /**
     * Only kept runs inside it, so the plugin's code, run by install beforehand, never holds a
     * transaction or its locks.
     */
    private val writing = TransactionTemplate(transactions)
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build()

    @QueryMapping
    fun plugins(): List<PluginView> {
        access.requireSignedIn()
        return plugins.findAllByOrderByNameAsc().map(::viewOf)
    }

    @QueryMapping
    fun plugin(@Argument id: Long): PluginView? {
        access.requireSignedIn()
        return plugins.findByIdOrNull(id)?.let(::viewOf)
    }

    /** The skills of the enabled plugins, one catalog each. */
    @QueryMapping
    fun pluginSkillCatalogs(): List<PluginSkillCatalogView> {
        access.requireSignedIn()
        return pluginSkills.catalogs()
    }

    @QueryMapping
    fun pluginParameters(@Argument workspaceId: Long, @Argument pluginId: Long): List<PluginParameterSettingView> {
        access.requireVisible(workspaceId)
        return parameters.viewsOf(held(pluginId), workspaceId)
    }

    /** The releases the marketplace offers of the plugin [key]. */
    @QueryMapping
    fun marketplaceReleases(@Argument key: String): List<MarketplaceReleaseView> {
        access.requireAdmin()
        return marketplace.releases(key).map { MarketplaceReleaseView(it.version, it.published, it.replaced, it.files, it.available, it.notes) }
    }

    @PostMapping("/api/plugins")
    @ResponseBody
    fun upload(@RequestParam("file") file: MultipartFile): PluginView {
        access.requireAdmin()
        // A nameless upload is read as JavaScript.
        return install(file.originalFilename ?: "plugin.js", file.bytes, null, null)
    }

    /**
     * The plugin's source as a file the upload takes back (`GET /api/plugins/{id}/export`, administrators):
     * with the functions edited here folded in, so that installing it again runs the edits; as uploaded
     * when none is edited. One that came as a zip goes back as a zip.
     */
    @GetMapping("/api/plugins/{id}/export")
    fun export(@PathVariable id: Long): ResponseEntity<ByteArray> {
        access.requireAdmin()
        val plugin = plugins.findByIdOrNull(id) ?: return ResponseEntity.notFound().build()
        val edited = overrides.editedOf(plugin)
        // Edits that cannot be folded refuse the export with 400 rather than silently dropping
        // them.
        val source = if (edited.isEmpty()) sources.sourceOf(plugin) else overrides.folded(plugin, edited) ?: throw PluginExportUnfoldableException(plugin.name)
        // Whether to zip follows the stored filename of the last install.
        if (plugin.filename.endsWith(".zip", ignoreCase = true)) return ResponseEntity.ok()
            .contentType(MediaType("application", "zip"))
            .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename("${plugin.key}.zip").build().toString())
            .body(zipped(plugin, source))
        // An empty source still yields one empty line, so it exports as JavaScript.
        val python = source.lineSequence().first().trim() == PluginRunner.PYTHON_MARK
        return ResponseEntity.ok()
            .contentType(MediaType("text", if (python) "x-python" else "javascript", Charsets.UTF_8))
            .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename("${plugin.key}.${if (python) "py" else "js"}").build().toString())
            .body(source.toByteArray())
    }

    /** A plugin file refused on upload, or an export whose edits cannot be folded, answers 400 with what was wrong with it. */
    @ExceptionHandler(
        PluginEmptyException::class, PluginTooLargeException::class, PluginNotJavaScriptException::class, PluginNotTextException::class,
        PluginContractException::class, PluginApiVersionUnsupportedException::class, PluginDeclarationInvalidException::class,
        PluginIdInvalidException::class, PluginPermissionUnknownException::class, PluginCapabilityUnknownException::class, PluginZipInvalidException::class,
        PluginFunctionInUseException::class, PluginObjectInUseException::class, PluginExportUnfoldableException::class,
    )
    /**
     * Every listed refusal answers 400 with its message as "error".
     */
    fun refused(refusal: RuntimeException): ResponseEntity<Map<String, String?>> = ResponseEntity.badRequest().body(mapOf("error" to refusal.message))

    /** An upload by a person who is not an administrator answers 403. */
    @ExceptionHandler(AdminRequiredException::class)
    fun forbidden(refusal: RuntimeException): ResponseEntity<Map<String, String?>> =
        ResponseEntity.status(HttpStatus.FORBIDDEN).body(mapOf("error" to refusal.message))

    /** Installs [version] (else the newest available) of the marketplace's plugin [key]. */
    @MutationMapping
    fun installMarketplacePlugin(@Argument key: String, @Argument version: String?): PluginView {
        access.requireAdmin()
        val releases = marketplace.releases(key)
        // Without a version, the first available one in the marketplace's order, newest first. A
        // named version is taken even when unavailable, and download then refuses it as gone.
        val release = (if (version == null) releases.firstOrNull { it.available } else releases.firstOrNull { it.version == version })
            ?: throw MarketplaceOfferingUnknownException(key, version)
        val download = marketplace.download(key, release)
        return install(download.filename, download.bytes, key, release.version)
    }

    @MutationMapping
    fun installPluginFromUrl(@Argument url: String): PluginView {
        access.requireAdmin()
        // A malformed URL, a scheme other than http or https, or no host are all refused alike.
        val uri = runCatching { URI(url.trim()) }.getOrNull()?.takeIf { it.scheme?.lowercase() in setOf("http", "https") && !it.host.isNullOrEmpty() }
            ?: throw PluginUrlInvalidException(url)
        val answer = runCatching { http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofByteArray()) }
            .getOrElse { throw PluginUrlUnreachableException(url, it.message ?: "no answer") }
        if (answer.statusCode() != 200) throw PluginUrlUnreachableException(url, "it answered ${answer.statusCode()}")
        val named = answer.headers().firstValue("Content-Disposition").orElse("").substringAfter("filename=\"", "").substringBefore('"')
        // The name picks how install reads the bytes: Content-Disposition, then the last path
        // segment, then "plugin.js". E.g. ".../x/bundle.zip" installs as a zip.
        return install(named.ifEmpty { uri.path.substringAfterLast('/').ifEmpty { "plugin.js" } }, answer.body(), null, null)
    }

    /** Accepts the permissions the plugin asks for, which enables it. */
    @MutationMapping
    @Transactional
    fun acceptPluginPermissions(@Argument id: Long): PluginView {
        access.requireAdmin()
        val plugin = held(id)
        // Acceptance and enabling go together, so an accepted plugin runs at once.
        plugin.permissionsAcceptedAt = OffsetDateTime.now()
        plugin.permissionsAcceptedBy = actor()
        plugin.enabled = true
        audit.record(null, WorkspaceAuditCategory.INTEGRATION, "Permissions of plugin ${plugin.name} accepted")
        return viewOf(plugins.save(plugin))
    }

    @MutationMapping
    @Transactional
    fun setPluginEnabled(@Argument id: Long, @Argument enabled: Boolean): PluginView {
        access.requireAdmin()
        val plugin = held(id)
        // Only enabling needs acceptance; disabling is always allowed.
        if (enabled && plugin.permissionsAcceptedAt == null) throw PluginAgreementNeededException(plugin.name)
        plugin.enabled = enabled
        audit.record(null, WorkspaceAuditCategory.INTEGRATION, "Plugin ${plugin.name} ${if (enabled) "enabled" else "disabled"}")
        return viewOf(plugins.save(plugin))
    }

    @MutationMapping
    @Transactional
    fun deletePlugin(@Argument id: Long): Boolean {
        access.requireAdmin()
        val plugin = held(id)
        val rows = functions.findByPluginId(id)
        // Collects every function still called, name to callers, and refuses before anything is
        // deleted.
        rows.associate { it.name to callersOf(it) }.filterValues { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let { throw PluginInUseException(it) }
        functions.deleteAll(rows)
        // Functions go first, so the plugin's own functions do not count as users of its objects.
        // An empty list removes every object, refused while a node or function uses one.
        keepObjects(plugin, "[]")
        // Libraries and code are keyed by the plugin's id, so they go before the plugin row.
        libraries.deleteByPluginId(id)
        code.deleteById(id)
        plugins.delete(plugin)
        audit.record(null, WorkspaceAuditCategory.INTEGRATION, "Plugin ${plugin.name} removed")
        return true
    }

    /** Sets a parameter the plugin declares in the workspace, to a [value] or to a [variableId]. */
    @MutationMapping
    fun setPluginParameter(
        @Argument workspaceId: Long, @Argument pluginId: Long, @Argument name: String,
        @Argument value: String?, @Argument variableId: Long?,
    ): List<PluginParameterSettingView> {
        access.requireAdministers(workspaceId)
        val plugin = held(pluginId)
        parameters.set(plugin, workspaceId, name, value, variableId)
        audit.record(workspaceId, WorkspaceAuditCategory.INTEGRATION, "Parameter $name of plugin ${plugin.name} set")
        return parameters.viewsOf(plugin, workspaceId)
    }

    /**
     * Reads [bytes] as a plugin and keeps it: a new key makes a plugin, a held one is replaced (and
     * must be accepted again when it asks for other permissions). Its code runs outside any
     * transaction; only keeping it holds the write lock.
     */
    fun install(filename: String, bytes: ByteArray, marketplaceKey: String?, marketplaceVersion: String?): PluginView {
        // The limit is in kilobytes, widened to Long before multiplying.
        if (bytes.isEmpty()) throw PluginEmptyException()
        if (bytes.size > DEFAULT_PLUGIN_SOURCE_KB * 1024L) throw PluginTooLargeException(DEFAULT_PLUGIN_SOURCE_KB.toLong())
        // The extension alone decides. A name without a dot gives "" and is refused.
        val unzipped = when (filename.substringAfterLast('.', "").lowercase()) {
            "js", "mjs" -> Unzipped(filename, text(bytes), emptyList(), null, null)
            // A Python plugin is marked as one on its first line, which is how its runner knows it.
            "py" -> Unzipped(filename, text(bytes).let { if (it.lineSequence().first().trim() == PluginRunner.PYTHON_MARK) it else PluginRunner.PYTHON_MARK + "\n" + it }, emptyList(), null, null)
            "zip" -> unzip(filename, bytes)
            else -> throw PluginNotJavaScriptException(filename)
        }
        // The plugin's code runs here with a function's timeout, outside any transaction.
        val declared = when (val answer = runner.declarations(unzipped.source, unzipped.libraries, timeouts.forFunction(null, null))) {
            is ScriptResult.Failed -> throw PluginContractException("its code ${answer.reason}")
            is ScriptResult.Returned -> answer.json?.let { runCatching { mapper.readTree(it) }.getOrNull() }
                ?: throw PluginContractException("its default export declares nothing")
        }
        // path gives a missing node rather than null, so an absent manifest ends in "names no id".
        val manifest = declared.path("manifest")
        val key = text(manifest, "id") ?: throw PluginContractException("its manifest names no id")
        // A letter then up to 31 letters, digits or underscores: at most 32, the length of the
        // plugin_key column. "acme_2" passes, "2acme" does not.
        if (!KEY.matches(key)) throw PluginIdInvalidException(key)
        // A manifest without apiVersion counts as the current one.
        val apiVersion = manifest.path("apiVersion").asInt(PLUGIN_API_VERSION)
        if (apiVersion != PLUGIN_API_VERSION) throw PluginApiVersionUnsupportedException(apiVersion)
        // Each entry needs a non-blank string name. A list that is absent has no entries and
        // passes.
        for (list in listOf("functions", "tools", "actions", "connectionTypes", "skills", "parameters", "objects")) {
            declared.path(list).values().forEach { if (text(it, "name") == null) throw PluginDeclarationInvalidException("one of its $list has no name") }
        }
        val asked = declarations.readNames(declared.path("permissions").toString())
        // One unknown permission or capability refuses the whole plugin.
        asked.firstOrNull { it !in PluginPermissions.KNOWN }?.let { throw PluginPermissionUnknownException(it) }
        val known = capabilities.known()
        declarations.readNames(declared.path("capabilities").toString()).firstOrNull { it !in known }?.let { throw PluginCapabilityUnknownException(it) }
        // execute's result is nullable in type; kept always returns a view.
        return requireNotNull(writing.execute { kept(filename, bytes, marketplaceKey, marketplaceVersion, unzipped, declared, key, apiVersion, asked) })
    }

    private fun kept(
        filename: String, bytes: ByteArray, marketplaceKey: String?, marketplaceVersion: String?,
        unzipped: Unzipped, declared: JsonNode, key: String, apiVersion: Int, asked: List<String>,
    ): PluginView {
        val manifest = declared.path("manifest")
        val by = actor()
        // A replacement loses its acceptance only when the set of permissions changes. Order and
        // duplicates do not count.
        val plugin = plugins.findByKey(key)?.also { held ->
            if (declarations.readNames(held.declaredPermissions).toSet() != asked.toSet()) {
                held.permissionsAcceptedAt = null
                held.permissionsAcceptedBy = null
            }
        } ?: Plugin(key = key, name = key, filename = filename, sizeBytes = 0.0, apiVersion = apiVersion, sha256 = "", uploadedBy = by)
        plugin.apply {
            // The declared manifest wins over manifest.json, and the key is the last resort.
            name = text(manifest, "name") ?: unzipped.manifest?.name ?: key
            this.filename = filename
            sizeBytes = bytes.size.toDouble()
            this.apiVersion = apiVersion
            sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            uploadedAt = OffsetDateTime.now()
            uploadedBy = by
            this.marketplaceKey = marketplaceKey
            this.marketplaceVersion = marketplaceVersion
            // For icons it is the other way: the archive's files win over the declared manifest.
            icon = unzipped.icon ?: text(manifest, "icon")
            iconDark = unzipped.iconDark ?: text(manifest, "iconDark")
            summary = text(manifest, "summary") ?: unzipped.manifest?.summary
            author = text(manifest, "author") ?: unzipped.manifest?.author
            // The marketplace release is used only when neither manifest names a version.
            version = text(manifest, "version") ?: unzipped.manifest?.version ?: marketplaceVersion
            declaredFunctions = declared.path("functions").toString()
            declaredTools = declared.path("tools").toString()
            declaredActions = declared.path("actions").toString()
            declaredConnectionTypes = declared.path("connectionTypes").toString()
            declaredSkills = declared.path("skills").toString()
            declaredParameters = declared.path("parameters").toString()
            declaredPermissions = declared.path("permissions").toString()
            declaredCapabilities = declared.path("capabilities").toString()
            declaredTypes = declared.path("types").toString()
            // A plugin asking for nothing has nothing to accept; one asking anew waits for an administrator.
            if (asked.isEmpty() && permissionsAcceptedAt == null) {
                permissionsAcceptedAt = OffsetDateTime.now()
                permissionsAcceptedBy = by
            }
            // Recomputed on every install, so a replacement that keeps its acceptance is enabled
            // again even if an administrator had disabled it.
            enabled = permissionsAcceptedAt != null
        }
        val saved = plugins.save(plugin)
        // The id is assigned by save, which the rows below need.
        val id = requireNotNull(saved.id)
        // The code row shares the plugin's id and is overwritten in place on replacement.
        code.save(code.findByIdOrNull(id)?.apply { source = unzipped.source } ?: PluginCode(id, unzipped.source))
        // A refusal here or in keepObjects throws inside the transaction and rolls the whole
        // install back, the plugin row included.
        keepFunctions(saved)
        keepObjects(saved, declared.path("objects").toString())
        // Libraries are replaced wholesale. Positions keep their order in the archive.
        libraries.deleteByPluginId(id)
        unzipped.libraries.forEachIndexed { i, library -> libraries.save(PluginLibrary(pluginId = id, position = i, path = library.path, source = library.source)) }
        audit.record(null, WorkspaceAuditCategory.INTEGRATION, "Plugin ${saved.name} installed from ${marketplaceKey?.let { "the marketplace" } ?: filename}")
        return viewOf(saved)
    }

    /**
     * Keeps the functions [plugin] declares as its functions' rows, named `<key>_<name>`, so what looks
     * them up by plugin finds them; a row no longer declared goes, refused while something calls it.
     * An edited row keeps its code.
     */
    private fun keepFunctions(plugin: Plugin) {
        val id = requireNotNull(plugin.id)
        // E.g. key "acme" and function "send" give the row "acme_send".
        val declared = declarations.readFunctions(plugin.declaredFunctions).associateBy { "${plugin.key}_${it.name}" }
        val held = functions.findByPluginId(id)
        held.filter { it.name !in declared }.forEach { gone ->
            callersOf(gone).takeIf { it.isNotEmpty() }?.let { throw PluginFunctionInUseException(gone.name, it) }
            functions.delete(gone)
        }
        declared.forEach { (name, function) ->
            val row = held.firstOrNull { it.name == name } ?: WorkflowFunction(pluginId = id, scope = FunctionScope.PLUGIN, name = name, code = "")
            row.description = function.description
            row.returnType = valueTypeOf(function.returnType)
            // An unknown type name becomes STRING, as in valueTypeOf.
            row.params = function.params.map { FunctionParam(it.name, valueTypeOf(it.type), required = it.required, defaultJson = it.default) }.toMutableList()
            row.lastModifiedBy = actor()
            functions.save(row)
        }
    }

    /**
     * Keeps the objects [plugin] declares in [json] as objects with its id, a property's `of` naming
     * another of them; one no longer declared goes, refused while a node or a function points at it.
     */
    private fun keepObjects(plugin: Plugin, json: String) {
        val id = requireNotNull(plugin.id)
        val declared = declarations.readObjects(json)
        val held = objects.findByPluginId(id)
        // Only objects no longer declared are checked. The first one in use refuses the rest as
        // well.
        held.filter { row -> declared.none { it.name == row.name } }.forEach { gone ->
            val shape = requireNotNull(gone.id)
            val users = nodes.findByObjectIdOrOutputObjectId(shape, shape).map { it.name } +
                functions.findAll().filter { f -> f.returnObjectId == shape || f.params.any { it.objectId == shape } }.map { it.name }
            if (users.isNotEmpty()) throw PluginObjectInUseException(gone.name, users.distinct())
            objects.delete(gone)
        }
        // The first pass makes sure every declared object has a row and an id before any property
        // points at one.
        val rows = declared.associate { shape ->
            shape.name to (held.firstOrNull { it.name == shape.name } ?: objects.save(WorkflowObject(pluginId = id, name = shape.name, createdBy = actor(), lastModifiedBy = actor())))
        }
        declared.forEach { shape ->
            objects.save(rows.getValue(shape.name).apply {
                description = shape.description
                // An `of` naming no object this plugin declares leaves the reference null.
                properties = shape.properties.map { ObjectProperty(it.name, kindOf(it.kind), it.of?.let { of -> rows[of]?.id }, it.elementKind?.let(::kindOf), it.description) }.toMutableList()
                lastModifiedAt = OffsetDateTime.now()
                lastModifiedBy = actor()
            })
        }
    }

    /**
     * An unknown kind becomes STRING instead of refusing the plugin.
     */
    private fun kindOf(declared: String): PropertyKind = PropertyKind.entries.firstOrNull { it.name.equals(declared, ignoreCase = true) } ?: PropertyKind.STRING

    /** The actions and tools that call [function]. */
    private fun callersOf(function: WorkflowFunction): List<String> =
        actions.findByFunctionId(requireNotNull(function.id)).map { it.name } +
            tools.findAll().filter { tool -> tool.imports.any { it.importedId == function.id } }.map { it.name }

    private fun valueTypeOf(declared: String): ValueType = ValueType.entries.firstOrNull { it.name.equals(declared, ignoreCase = true) } ?: ValueType.STRING

    private fun viewOf(plugin: Plugin): PluginView = plugin.view(
        declared = declarations.readFunctions(plugin.declaredFunctions),
        parameters = declarations.readParameters(plugin.declaredParameters),
        permissions = permissions.viewsOf(plugin),
        libraries = plugin.id?.let { libraries.findByPluginIdOrderByPositionAsc(it).map { l -> l.path } }.orEmpty(),
        skills = declarations.readSkills(plugin.declaredSkills, plugin.key),
        connectionTypes = declarations.readConnectionTypes(plugin.declaredConnectionTypes, plugin.key, plugin.name),
        actions = declarations.readActions(plugin.declaredActions),
        objects = plugin.id?.let { objects.findByPluginId(it) }.orEmpty().let { held ->
            held.map { shape ->
                PluginObjectView(shape.name, shape.description, shape.properties.map {
                    // References are resolved only among this plugin's objects; any other gives a
                    // null name.
                    PluginObjectPropertyView(it.name, it.kind.name.lowercase(), held.firstOrNull { o -> o.id == it.refObjectId }?.name, it.elementKind?.name?.lowercase(), it.description)
                })
            }
        },
    )

    /** A bundle [unzip] takes back as it was: [source] as `index.js`, the plugin's libraries, and its manifest and icons as kept. */
    private fun zipped(plugin: Plugin, source: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        val manifest = mapOf("name" to plugin.name, "summary" to plugin.summary, "author" to plugin.author, "version" to plugin.version).filterValues { it != null }
        // Absent icons are skipped, and the manifest keeps only the fields that are set.
        ZipOutputStream(bytes).use { zip ->
            (listOf("index.js" to source, "manifest.json" to mapper.writeValueAsString(manifest), "icon.svg" to plugin.icon, "icon-dark.svg" to plugin.iconDark) +
                sources.librariesOf(plugin).map { it.path to it.source }).forEach { (path, text) ->
                if (text == null) return@forEach
                zip.putNextEntry(ZipEntry(path))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }.toByteArray()

    /** A bundle: `index.js` (or the one script at its top), `manifest.json`, `icon.svg`, `icon-dark.svg` and its libraries under `lib/`. */
    private fun unzip(filename: String, bytes: ByteArray): Unzipped {
        // Keeps archive order, so libraries keep it. A duplicate entry name keeps its last bytes.
        val entries = linkedMapOf<String, ByteArray>()
        // Any read failure, including one past the first entries, refuses the file as a whole.
        runCatching {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entries[it.name] = zip.readAllBytes() }
            }
        }.getOrElse { throw PluginZipInvalidException("$filename is not a zip archive that can be read") }
        // Without index.js, there must be exactly one .js at the top level; none or several is
        // refused.
        val entry = entries["index.js"] ?: entries.entries.singleOrNull { !it.key.contains('/') && it.key.endsWith(".js") }?.value
            ?: throw PluginZipInvalidException("$filename holds no index.js")
        // An unreadable manifest.json is ignored rather than refused.
        val manifest = entries["manifest.json"]?.let { runCatching { mapper.readTree(it) }.getOrNull() }?.let {
            PluginManifest(text(it, "name"), text(it, "summary"), text(it, "author"), text(it, "version"), text(it, "icon"), text(it, "iconDark"))
        }
        return Unzipped(
            filename, text(entry),
            entries.filterKeys { it.startsWith("lib/") && it.endsWith(".js") }.map { (path, source) -> PluginLibraryFile(path, text(source)) },
            manifest, entries[manifest?.icon ?: "icon.svg"]?.let(::text), entries[manifest?.iconDark ?: "icon-dark.svg"]?.let(::text),
        )
    }

    /**
     * A fresh decoder reports malformed input instead of replacing it, so bytes that are not UTF-8
     * are refused.
     */
    private fun text(bytes: ByteArray): String = try {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    } catch (notText: CharacterCodingException) {
        throw PluginNotTextException()
    }

    /**
     * Null for a missing, non-string or blank value.
     */
    private fun text(node: JsonNode, key: String): String? = node.path(key).takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }

    private fun held(id: Long): Plugin = plugins.findByIdOrNull(id) ?: throw PluginNotFoundException(id)

    /**
     * "system" when no one is signed in.
     */
    private fun actor(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    private companion object {
        val KEY = Regex("[A-Za-z][A-Za-z0-9_]{0,31}")
    }
}
