/*
 * Serves the workspace web-search settings over GraphQL: one query, a mutation that writes them,
 * and a mutation that returns the stored key. Each entry first checks a different WorkspaceAccess
 * level (visible, administers, secret reader) and only then reads or writes SearchSettings. The
 * query and the write both answer with view, which reads the settings again, so the caller sees
 * what was stored. Audit entries are written only after the settings call returns.
 */
package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * Reads and changes the workspace's web-search settings.
 *
 * Only the key is masked on the way out; the engine is a name, not something to hide.
 */
@Controller
internal class SearchSettingsAPI(
    private val settings: SearchSettings,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
) {

    @QueryMapping
    fun workspaceSearch(@Argument workspaceId: Long): WorkspaceSearchView {
        // The check runs before anything is read, so a caller who cannot see the workspace gets no
        // settings back.
        access.requireVisible(workspaceId)
        return view(workspaceId)
    }

    @MutationMapping
    fun setWorkspaceSearch(
        @Argument workspaceId: Long,
        @Argument engine: String?,
        @Argument apiKey: String?,
        @Argument apiKeyVariableId: Long?,
        @Argument composeAnswer: Boolean?,
    ): WorkspaceSearchView {
        access.requireAdministers(workspaceId)

        // The key is a credential, so the audit only says that it changed, never its value.
        // The fields are compared before and after, so the trail matches what actually moved.
        val before = settings.of(workspaceId)
        val engineBefore = before.engine
        // The key and the variable id are compared as a pair, so (null, 7) becoming (null, 9)
        // counts as one key change.
        val keyBefore = before.apiKey to before.apiKeyVariableId
        val composeBefore = before.composeAnswer

        settings.set(workspaceId, engine, apiKey, apiKeyVariableId, composeAnswer, currentUser())

        val after = settings.of(workspaceId)
        val changed = buildList {
            // If SearchEngine.of finds no match for the stored value, the raw engine string is
            // logged instead.
            if (after.engine != engineBefore) add("engine ${SearchEngine.of(after.engine)?.title ?: after.engine}")
            if ((after.apiKey to after.apiKeyVariableId) != keyBefore) {
                add(
                    when {
                        // A variable id takes precedence over a literal key in the message, and a
                        // variable that can no longer be looked up is named generically.
                        after.apiKeyVariableId != null -> "key read from ${settings.variableOf(after)?.name ?: "a workspace secret"}"
                        after.apiKey != null -> "key set"
                        else -> "key removed"
                    },
                )
            }
            if (after.composeAnswer != composeBefore) add(if (after.composeAnswer) "composed answer on" else "composed answer off")
        }
        // A write that left every field as it was records nothing.
        if (changed.isNotEmpty()) {
            auditRecorder.record(
                workspaceId,
                WorkspaceAuditCategory.INTEGRATION,
                "Web search changed: ${changed.joinToString(", ")}",
            )
        }
        return view(workspaceId)
    }

    /**
     * Returns the key in the clear, which is why it is behind secret-reader rather than mere
     * visibility. Audited whenever a key is handed out.
     */
    @MutationMapping
    fun revealWorkspaceSearchKey(@Argument workspaceId: Long): String? {
        access.requireSecretReader(workspaceId)
        // When no key is stored, the method returns null without writing an audit entry.
        val key = settings.revealKey(workspaceId) ?: return null
        auditRecorder.record(
            workspaceId,
            WorkspaceAuditCategory.INTEGRATION,
            "Web search key revealed",
        )
        return key
    }

    private fun view(workspaceId: Long): WorkspaceSearchView {
        val held = settings.of(workspaceId)
        val variable = settings.variableOf(held)
        return WorkspaceSearchView(
            engine = held.engine,
            keySet = !held.apiKey.isNullOrBlank(),
            apiKeyVariableId = held.apiKeyVariableId,
            apiKeyVariableName = variable?.name,
            apiKeyVariableCatalog = variable?.catalog,
            apiKeyVariableMissing = held.apiKeyVariableId != null && variable == null,
            composeAnswer = held.composeAnswer,
            engines = SearchEngine.entries.map { EngineView(it.asked, it.title, it.describe()) },
        )
    }

    /**
     * Falls back to "system" when the security context has no authentication.
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"
}

/**
 * The when has no else branch, so any new SearchEngine entry must get a description here before
 * the code compiles.
 */
internal fun SearchEngine.describe(): String = when (this) {
    SearchEngine.TAVILY -> "Built for models: results come back as cleaned, quotable content rather than the fragment a search page shows. The default."
    SearchEngine.BRAVE -> "An independent index answering ranked results the way a search page does. Cheaper per query."
}
