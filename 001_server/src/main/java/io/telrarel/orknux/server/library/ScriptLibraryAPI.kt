package io.telrarel.orknux.server.library

import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.dependency.DependantView
import io.telrarel.orknux.server.dependency.DependencyKind
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.security.MessageDigest
import java.time.format.DateTimeFormatter
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * A workspace's script libraries over GraphQL: npm packages bundled with what they depend on, which
 * the workspace's TypeScript functions import by the library's key.
 */
@Controller
class ScriptLibraryAPI(
    private val libraries: ScriptLibraryRepository,
    private val npm: NpmRegistry,
    private val functions: WorkflowFunctionRepository,
    private val tuning: Tuning,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
) {

    @QueryMapping
    @Transactional(readOnly = true)
    fun scriptLibraries(@Argument workspaceId: Long): List<ScriptLibraryView> {
        access.requireVisible(workspaceId)
        return libraries.findByWorkspaceIdOrderByKeyAsc(workspaceId).map(::view)
    }

    /**
     * Fetches the npm package [packageName] ([version], else its latest) and what it depends on, and
     * keeps them bundled as a library functions import by [key] (else the package's name).
     */
    @MutationMapping
    @Transactional
    fun addScriptLibrary(@Argument workspaceId: Long, @Argument packageName: String, @Argument version: String?, @Argument key: String?): ScriptLibraryView {
        access.requireAdministers(workspaceId)
        val name = packageName.trim()
        // When no key is given, it comes from the part of the name after its last '/', with
        // anything outside letters, digits, '_' and '$' turned into '_'. For example,
        // `@acme/left-pad` gives `left_pad`. A name that starts with a digit still fails the check
        // below.
        val called = (key?.trim()?.takeIf { it.isNotEmpty() } ?: name.substringAfterLast('/').replace(Regex("[^A-Za-z0-9_$]"), "_"))
        // Given and derived keys both have to be importable identifiers. KEY allows at most 64
        // characters, the length of the key column.
        if (!KEY.matches(called)) throw ScriptLibraryUnavailableException(name, "\"$called\" is not a name a script can import")
        // This is checked before anything is fetched, so a taken key never costs a download or a
        // bundle.
        if (libraries.findByWorkspaceIdAndKey(workspaceId, called) != null) throw ScriptLibraryUnavailableException(name, "the workspace has a library called $called")
        val fetched = npm.fetch(name, version?.trim()?.takeIf { it.isNotEmpty() })
        val code = npm.bundle(fetched)
        // The limit is compared against the bundle's character count, not its bytes. For example,
        // LIBRARY_MB of 5 allows 5 × 1,048,576 = 5,242,880 characters.
        if (code.length > tuning[Tunable.LIBRARY_MB] * MB) throw ScriptLibraryUnavailableException(name, "it is larger than ${tuning[Tunable.LIBRARY_MB]} MB")
        // The digest covers the code's UTF-8 bytes as 64 lowercase hex characters, which fills the
        // sha256 column exactly. The version recorded is that of the first fetched entry.
        val saved = libraries.save(
            ScriptLibrary(
                workspaceId = workspaceId, key = called, name = name, filename = "$called.mjs", code = code,
                sha256 = MessageDigest.getInstance("SHA-256").digest(code.toByteArray()).joinToString("") { "%02x".format(it) },
                format = "npm", registryVersion = fetched.first().version,
                parts = fetched.joinToString("\n") { "${it.name}@${it.version}" },
                uploadedBy = SecurityContextHolder.getContext().authentication?.name ?: "system",
            ),
        )
        audit.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Script library $called added from npm ($name ${fetched.first().version})")
        return view(saved)
    }

    /** Refused while functions import it. */
    @MutationMapping
    @Transactional
    fun deleteScriptLibrary(@Argument id: Long): Boolean {
        // The workspace is only known from the row, so the lookup comes before the access check.
        val library = libraries.findByIdOrNull(id) ?: throw ScriptLibraryNotFoundException(id)
        access.requireAdministers(library.workspaceId)
        // Each of the workspace's functions is loaded and checked in memory for a link to this
        // library's id.
        val users = importers(library).map { it.name }
        if (users.isNotEmpty()) throw ScriptLibraryUnavailableException(library.key, "it stays while ${users.joinToString(", ")} import it")
        libraries.delete(library)
        audit.record(library.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Script library ${library.key} removed")
        return true
    }

    private fun importers(library: ScriptLibrary) =
        functions.findByWorkspaceId(library.workspaceId).filter { f -> f.libraries.any { it.libraryId == library.id } }

    private fun view(library: ScriptLibrary): ScriptLibraryView {
        val parts = library.parts.orEmpty().lines().filter { it.isNotBlank() }.map {
            LibraryPartView(it.substringBeforeLast('@'), it.substringAfterLast('@'))
        }
        // bundledFrom is set only when more than one package went into the bundle. sizeBytes
        // counts UTF-8 bytes.
        return ScriptLibraryView(
            id = requireNotNull(library.id), key = library.key, name = library.name, filename = library.filename,
            sizeBytes = library.code.toByteArray().size.toDouble(), sha256 = library.sha256, callable = true, format = library.format,
            members = emptyList(),
            usedBy = importers(library).map { DependantView(DependencyKind.FUNCTION, requireNotNull(it.id), it.name, false, null) },
            uploadedAt = library.uploadedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), uploadedBy = library.uploadedBy,
            registry = LibraryRegistryView("npm", library.name, library.registryVersion),
            bundledFrom = parts.takeIf { it.size > 1 },
        )
    }

    private companion object {
        const val MB = 1024 * 1024
        /**
         * The key must start with a letter, '_' or '$', followed by up to 63 more characters, so
         * it is 1 to 64 characters in all.
         */
        val KEY = Regex("[A-Za-z_$][A-Za-z0-9_$]{0,63}")
    }
}
