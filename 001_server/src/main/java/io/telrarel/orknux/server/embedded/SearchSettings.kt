package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.connector.security.HeldCredential
import io.telrarel.orknux.connector.security.HeldSecret
import io.telrarel.orknux.connector.security.SecretReferences
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.OffsetDateTime

/**
 * A workspace's web search settings: the engine, the API key (bare or behind a variable reference)
 * and whether a search composes an answer.
 */
@Service
class SearchSettings(private val rows: WorkspaceSearchRepository, private val references: SecretReferences) {

    /**
     * A workspace with no saved row gets fresh, unsaved defaults, so reads never fail for lack of
     * settings.
     */
    fun of(workspaceId: Long): WorkspaceSearch = rows.findByIdOrNull(workspaceId) ?: WorkspaceSearch(workspaceId)

    /**
     * An engine name stored but unknown, or absent, falls back to Tavily.
     */
    fun engineOf(workspaceId: Long): SearchEngine = SearchEngine.of(of(workspaceId).engine) ?: SearchEngine.TAVILY

    /**
     * The key a search uses: read through its reference against this workspace's variables every
     * time, so a variable's edit reaches the next search.
     */
    fun keyOf(workspaceId: Long): HeldCredential {
        // Built on of, so a workspace without settings still gets a credential from the defaults.
        val held = of(workspaceId)
        return references.read(workspaceId, held.apiKey, held.apiKeyVariableId)
    }

    /** The variable the key references, if any. */
    fun variableOf(held: WorkspaceSearch): HeldSecret? = references.describe(held.workspaceId, held.apiKeyVariableId)

    /** The bare search key in full, or null when there are no settings or the key is a variable
     * reference. */
    fun revealKey(workspaceId: Long): String? {
        // Unlike of, this reads the row directly, so a workspace with no saved settings answers
        // null rather than defaults.
        val held = rows.findByIdOrNull(workspaceId) ?: return null
        if (held.apiKeyVariableId != null) return null
        return references.read(workspaceId, held.apiKey, null).credential
    }

    /** Whether this workspace's search key references [variableId]. */
    fun reads(workspaceId: Long, variableId: Long): Boolean =
        rows.findByIdOrNull(workspaceId)?.apiKeyVariableId == variableId

    /**
     * Set what is given. An unknown engine is refused. The key is bound through [references] where
     * it can be; otherwise a given key is kept bare, and a blank one clears it.
     */
    @Transactional
    fun set(workspaceId: Long, engine: String?, apiKey: String?, apiKeyVariableId: Long?, composeAnswer: Boolean?, by: String) {
        // Only given fields change; a null argument leaves that setting as it stands.
        val held = of(workspaceId)
        if (engine != null) held.engine =
            (SearchEngine.of(engine) ?: throw IllegalArgumentException(
                "There is no search engine called \"$engine\"; this searches ${SearchEngine.offered()}.",
            )).asked
        // A blank key trims to empty and is passed to bind as null.
        val bare = apiKey?.trim()
        // The references decide whether the key is held behind a variable.
        val redirected = references.bind(workspaceId, apiKeyVariableId, bare?.takeIf(String::isNotEmpty))
        // A bound variable replaces any bare key, so the two are never held together.
        if (redirected != null) {
            held.apiKeyVariableId = redirected
            held.apiKey = null
        } else if (bare != null) {
            // No variable bound: the bare key is kept, and a blank one clears it.
            held.apiKey = bare.ifEmpty { null }
            // A given bare key, including a blank one, also drops any earlier variable reference.
            held.apiKeyVariableId = null
        }
        if (composeAnswer != null) held.composeAnswer = composeAnswer
        // The modification stamp is updated on every call, even when nothing else was given.
        held.lastModifiedAt = OffsetDateTime.now()
        held.lastModifiedBy = by
        rows.save(held)
    }
}
