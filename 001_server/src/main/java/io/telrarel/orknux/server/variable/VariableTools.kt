package io.telrarel.orknux.server.variable

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.sharing.WorkspaceSharing
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The agent tools for workspace variables: listing the variables granted to an agent and
 * reading a plain [VariableKind.VALUE] one.
 *
 * A secret's value is never returned by a tool; it is only [Granted] through [secrets].
 */
@Service
class VariableTools(
    private val agents: AgentRepository,
    private val catalogs: VariableCatalogRepository,
    private val variables: WorkspaceVariableRepository,
    private val mapper: ObjectMapper,
    @Lazy private val sharing: WorkspaceSharing,
) {

    /** One variable the agent is allowed to use, with the catalog it came from resolved. */
    data class Granted(val id: Long, val catalog: String, val name: String, val value: String?)

    /** Whether `agent` has any secret or variable catalog granted. */
    fun offered(agent: Agent): Boolean =
        agent.secretCatalogs.isNotEmpty() || agent.variableCatalogs.isNotEmpty()

    /**
     * Only names from SPECS are claimed; run still refuses any other name it is given.
     */
    fun handles(name: String): Boolean = name in NAMES

    fun specs(): List<ToolSpec> = SPECS

    /** Runs the named tool; a [Refused] is returned as an `error` JSON object. */
    fun run(agent: Agent, name: String, arguments: String): String = try {
        // A blank argument string is read as an empty object, so variable_list can be called with
        // no arguments; text that does not parse becomes a Refused error rather than an exception.
        val called = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()
            ?: throw Refused("The arguments were not a JSON object")
        when (name) {
            LIST -> list(agent)
            // A missing or non-string name becomes empty, which get refuses with a hint to use
            // variable_list.
            GET -> get(agent, called.path("name").let { if (it.isString) it.stringValue().trim() else "" })
            else -> throw Refused("There is no tool called $name")
        }
    } catch (refused: Refused) {
        // Only Refused is turned into an error object; any other exception still propagates to the
        // caller.
        mapper.writeValueAsString(mapOf("error" to refused.message))
    }

    /**
     * Every named secret, resolved for the box. Fails on the first name that is not a
     * secret `agent` may use.
     */
    fun secrets(agent: Agent, names: List<String>): List<Granted> =
        names.map { resolve(agent, it, VariableKind.SECRET) }

    /** Every named plain value, with its value. */
    fun values(agent: Agent, names: List<String>): List<Granted> =
        names.map { resolve(agent, it, VariableKind.VALUE) }

    private fun list(agent: Agent): String {
        val secretCatalogs = grantedCatalogs(agent, VariableKind.SECRET)
        val valueCatalogs = grantedCatalogs(agent, VariableKind.VALUE)
        if (secretCatalogs.isEmpty() && valueCatalogs.isEmpty()) {
            throw Refused("This agent has not been given any variable catalogs")
        }
        // Plain values are listed before secrets in the combined output.
        val values = held(agent.workspaceId, valueCatalogs, VariableKind.VALUE)
            .map { (catalog, variable) ->
                mutableMapOf<String, Any?>(
                    "name" to variable.name,
                    "catalog" to catalog.name,
                    "kind" to "value",
                    "type" to variable.type.name.lowercase(),
                ).apply {
                    // The description key is left out rather than written as null.
                    variable.description?.let { put("description", it) }
                    // The value is put even when null, so the key is always present for plain
                    // values.
                    put("value", variable.value)
                }
            }
        val secrets = held(agent.workspaceId, secretCatalogs, VariableKind.SECRET)
            .map { (catalog, variable) ->
                mutableMapOf<String, Any?>(
                    "name" to variable.name,
                    "catalog" to catalog.name,
                    "kind" to "secret",
                    "type" to variable.type.name.lowercase(),
                ).apply {
                    variable.description?.let { put("description", it) }
                    // Only whether the secret holds a non-empty value is reported, never the value
                    // itself.
                    put("set", !variable.value.isNullOrEmpty())
                }
            }
        // The note spells out how a secret reaches the box command.
        return mapper.writeValueAsString(
            mapOf(
                "variables" to values + secrets,
                "note" to "A secret's value is never shown to you. To use one, name it " +
                    "in orkbox_exec's secrets (or orkbox_open's): the box command gets it " +
                    "as an environment variable of the same name, such as \$GITHUB_TOKEN, " +
                    "and anything that prints it is masked as ***. Name a variable as " +
                    "Catalog/NAME where two catalogs hold the same name.",
            )
        )
    }

    private fun get(agent: Agent, name: String): String {
        // An empty name is refused here, before any catalog is read.
        if (name.isEmpty()) throw Refused("Say which variable: a name from variable_list")
        val variable = resolve(agent, name, VariableKind.VALUE)
        return mapper.writeValueAsString(
            mapOf("name" to variable.name, "catalog" to variable.catalog, "value" to variable.value)
        )
    }

    /**
     * Resolves `asked` to one variable of `kind` that `agent` may use.
     *
     * A `Catalog/NAME` pair pins the catalog; a bare name found in two catalogs is refused
     * as ambiguous. Only catalogs granted to `agent` are searched.
     */
    private fun resolve(agent: Agent, asked: String, kind: VariableKind): Granted {
        val said = asked.trim()
        // With no slash, substringBefore returns the empty default, so the catalog is null and
        // every granted catalog is searched; "Team/TOKEN" pins the catalog to "Team".
        val catalog = said.substringBefore('/', "").trim().takeIf { it.isNotEmpty() }
        // With no slash, substringAfter returns the whole string, so a bare "TOKEN" becomes the
        // name unchanged.
        val name = said.substringAfter('/').trim()

        val held = held(agent.workspaceId, grantedCatalogs(agent, kind), kind)
        // Catalogs sharing a name collapse to the first one held, an owned catalog before a lent
        // one, since a Catalog/NAME pair could not tell them apart.
        val candidates = held.filter { (cat, variable) ->
            variable.name == name && (catalog == null || cat.name == catalog)
        }.distinctBy { it.first.name }
        // Checked before singleOrNull, since that returns null both for none and for several and
        // the two need different messages.
        if (candidates.size > 1) {
            throw Refused(
                "Two catalogs hold $name: say which, as " +
                    candidates.joinToString(" or ") { "${it.first.name}/$name" }
            )
        }
        // Zero candidates is refused, and the message checks the other kind with the same catalog
        // and name filter so a secret asked for by value is told how to use it rather than that it
        // is missing.
        val (cat, variable) = candidates.singleOrNull() ?: throw Refused(
            // Tell the agent when the name is held as the other kind: a secret asked for as
            // a value, or a plain value named as a secret.
            if (kind == VariableKind.VALUE && held(agent.workspaceId, grantedCatalogs(agent, VariableKind.SECRET), VariableKind.SECRET)
                    .any { (cat, variable) -> variable.name == name && (catalog == null || cat.name == catalog) }
            ) "$said is a secret, and a secret's value is never shown. Name it in " +
                "orkbox_exec's secrets and use it as \$$name in the command."
            else if (kind == VariableKind.SECRET && held(agent.workspaceId, grantedCatalogs(agent, VariableKind.VALUE), VariableKind.VALUE)
                    .any { (cat, variable) -> variable.name == name && (catalog == null || cat.name == catalog) }
            ) "$said is a plain value, not a secret: read it with variable_get, or name it in " +
                "orkbox_exec's values."
            else "There is no ${if (kind == VariableKind.SECRET) "secret" else "variable"} " +
                "called $said that you may use. variable_list lists them."
        )
        // Variables read from a catalog are stored rows, so the id is expected to be present.
        return Granted(requireNotNull(variable.id), cat.name, variable.name, variable.value)
    }

    /**
     * The catalogs granted to `agent` for `kind`.
     *
     * A saved agent's grants are re-read from the database; an agent without a stored row
     * keeps what it carries.
     */
    private fun grantedCatalogs(agent: Agent, kind: VariableKind): Set<String> {
        // An id whose row no longer exists is treated like an unsaved agent, so the grants it
        // carries are used instead of a lookup on a missing row.
        val persisted = agent.id?.takeIf(agents::existsById)
        val names = when (kind) {
            VariableKind.SECRET -> persisted?.let(agents::secretCatalogsOf) ?: agent.secretCatalogs
            VariableKind.VALUE -> persisted?.let(agents::variableCatalogsOf) ?: agent.variableCatalogs
        }
        // Duplicate catalog names collapse here, so a catalog is searched once.
        return names.toSet()
    }

    /**
     * The variables of `kind` in the granted catalogs, each with its catalog: catalogs this
     * workspace owns and catalogs another workspace lent it.
     */
    private fun held(workspaceId: Long, granted: Set<String>, kind: VariableKind): List<Pair<VariableCatalog, WorkspaceVariable>> {
        // Skips every repository call when nothing is granted.
        if (granted.isEmpty()) return emptyList()
        // Owned catalogs are matched by name only, so a granted name can pick up both an owned
        // catalog and a lent one; resolve then treats a bare name held in both as ambiguous,
        // unless the two catalogs share a name, when the owned one, listed first, is used.
        val owned = catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).filter { it.name in granted }
        // A lent catalog counts only when the name the sharing gives it is one of the granted
        // names.
        val lent = sharing.catalogsLentTo(workspaceId)
            .filter { (share, _) -> sharing.grantOf(share) in granted }
            .map { it.second }
        return (owned + lent).flatMap { catalog ->
            variables.findByCatalogId(requireNotNull(catalog.id))
                .filter { it.kind == kind }
                .map { catalog to it }
        }
    }

    class Refused(override val message: String) : RuntimeException(message)

    companion object {
        const val LIST = "variable_list"
        const val GET = "variable_get"

        val SPECS = listOf(
            ToolSpec(
                LIST,
                "Lists the workspace variables you may use: plain values with their value, " +
                    "and secrets by name only. A secret is used, never read - name it in " +
                    "orkbox_exec's or orkbox_open's secrets and the command gets it as an " +
                    "environment variable.",
            ),
            ToolSpec(
                GET,
                "Reads one plain workspace variable's value. Secrets cannot be read; name " +
                    "them in orkbox_exec's secrets instead.",
                listOf(
                    ToolParameterSpec(
                        "name",
                        "The variable's name from variable_list, or Catalog/NAME where two " +
                            "catalogs hold it.",
                        true,
                    ),
                ),
            ),
        )

        /**
         * Derived from SPECS so that handles stays in step with the tools listed by specs.
         */
        val NAMES = SPECS.map(ToolSpec::name).toSet()
    }
}
