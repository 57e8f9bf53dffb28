/*
 * Offers a conversation four tools over a workspace's skills: list, read, create and update. specs
 * describes the tools, and run parses the call's JSON arguments and dispatches by name. Skills and
 * catalogs are resolved from a key, name or id, always within the scope's workspace. Each result,
 * success or refusal, is a JSON string from the shared mapper rather than a thrown exception.
 * Answers carry a link built from the installation address.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.AgentSkill
import io.telrarel.orknux.server.agent.AgentSkillRepository
import io.telrarel.orknux.server.agent.CreateSkillInput
import io.telrarel.orknux.server.agent.SkillAPI
import io.telrarel.orknux.server.agent.SkillCatalogRepository
import io.telrarel.orknux.server.agent.UpdateSkillInput
import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.security.WebProperties
import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Tools through which a conversation lists and reads a workspace's skills and, when it may write, creates and changes them.
 */
@Service
class SkillTools(
    private val skills: AgentSkillRepository,
    private val catalogs: SkillCatalogRepository,
    @Lazy private val api: SkillAPI,
    private val web: WebProperties,
    private val address: InstallationAddress,
    private val mapper: ObjectMapper,
) {
    /**
     * The two reading tools are always offered. run checks mayWrite again, so a caller that
     * ignores this list still cannot reach the writing tools.
     */
    fun specs(scope: OrknuxScope): List<ToolSpec> = buildList {
        add(
            ToolSpec(
                LIST,
                "The skills written in this workspace - how its agents go about particular jobs - with each one's id, key, name, " +
                    "description, catalog and whether it is on. Read one with orknux_skill. " +
                    "An agent reads the skills of the catalogs it is granted, so a skill is put in a catalog the agents that need it hold.",
                listOf(ToolParameterSpec(CATALOG, "Only this catalog: its name or id.", required = false)),
                "Lists the workspace's skills",
            ),
        )
        add(
            ToolSpec(
                READ,
                "One skill in full: its markdown, catalog and when and by whom it was last changed.",
                listOf(ToolParameterSpec(SKILL, "The skill's key, name or id.", required = true)),
                "Reads one skill",
            ),
        )
        // Read-only conversations are never told the create and update tools exist.
        if (scope.mayWrite) {
            add(
                ToolSpec(
                    CREATE,
                    "Writes a new skill in this workspace: a way of doing a job that agents will follow from now on " +
                        "- a convention a person asked to be remembered, the steps a task turned out to need. $FORMAT_SAID Answers its key and link.",
                    listOf(
                        ToolParameterSpec(
                            "name",
                            "What it is called; unique in the workspace.",
                            required = true,
                        ),
                        ToolParameterSpec(
                            DESCRIPTION,
                            "When an agent should use it, in a sentence: this is what an agent picks a skill by.",
                            required = true,
                        ),
                        ToolParameterSpec(
                            CONTENT,
                            "The whole skill as markdown, header included. Left out, it starts from the shape above with its parts to fill.",
                            required = false,
                        ),
                        ToolParameterSpec(
                            CATALOG,
                            "The catalog to put it in: its name or id. The workspace's first when left out.",
                            required = false,
                        ),
                        ToolParameterSpec(
                            KEY,
                            "Its key, letters, digits, underscores and hyphens; made from the name when left out.",
                            required = false,
                        ),
                    ),
                    "Writes a new skill",
                ),
            )
            add(
                ToolSpec(
                    UPDATE,
                    "Changes a skill: only what you send changes, and $CONTENT replaces the whole markdown. " +
                        "Read it with $READ first. What it replaced is kept as a version a person can restore. " +
                        "Every agent granted its catalog follows the new text from its next turn. $FORMAT_SAID",
                    listOf(
                        ToolParameterSpec(SKILL, "The skill's key, name or id.", required = true),
                        ToolParameterSpec("name", "A new name for it.", required = false),
                        ToolParameterSpec(DESCRIPTION, "A new description.", required = false),
                        ToolParameterSpec(CONTENT, "The whole new markdown, header included.", required = false),
                        ToolParameterSpec(CATALOG, "Move it to this catalog: its name or id.", required = false),
                    ),
                    "Changes a skill",
                ),
            )
        }
    }

    /**
     * Matches any of the four names whatever the scope, so a dispatcher can route a call here
     * before the scope is checked.
     */
    fun handles(name: String): Boolean = name in NAMES

    fun run(scope: OrknuxScope, name: String, arguments: String): String {
        // A blank string is read as an empty object, so a list call with no arguments lists
        // everything. Text that does not parse becomes an error answer instead of an exception.
        val asked = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()
            ?: return refuse("The arguments are not JSON")
        return try {
            when (name) {
                LIST -> list(scope, asked)
                READ -> withSkill(scope, asked) { read(scope, it) }
                else -> {
                    // The write check comes before the name check. In a read-only scope, an
                    // unknown name gets this refusal rather than "There is no tool called".
                    if (!scope.mayWrite) {
                        refuse("This conversation may read what is here, but not change it")
                    } else {
                        when (name) {
                            CREATE -> create(scope, asked)
                            UPDATE -> withSkill(scope, asked) { update(scope, it, asked) }
                            else -> refuse("There is no tool called $name")
                        }
                    }
                }
            }
        } catch (refused: RuntimeException) {
            // Any RuntimeException, including the IllegalArgumentException from requireNotNull
            // below, comes back as an error object carrying its message. Errors that are not
            // exceptions still propagate.
            refuse(refused.message ?: "That could not be done")
        }
    }

    private fun list(scope: OrknuxScope, asked: JsonNode): String {
        // The return inside let leaves list itself, so an unknown catalog ends the call. A catalog
        // given as a non-string, such as a number, is ignored, and every catalog is listed.
        val only = text(asked.path("catalog"))?.let {
            catalogCalled(scope, it) ?: return refuse("There is no skill catalog called $it here")
        }
        // Catalogs come sorted by name, and the filter keeps only the asked one when a filter was
        // given.
        val named = catalogs.findByWorkspaceIdOrderByNameAsc(scope.workspaceId).filter { only == null || it.id == only }
        // Only page 0 of up to MANY skills is fetched. A skill is shown only under a catalog in
        // named, so one whose catalog is not listed does not appear.
        val all = api.workspaceSkills(scope.workspaceId, only, 0, MANY).content
        return mapper.writeValueAsString(
            mapOf(
                "catalogs" to
                    named.map { catalog ->
                        mapOf(
                            "id" to catalog.id,
                            "name" to catalog.name,
                            "skills" to all.filter { it.catalogId == catalog.id }
                                .map {
                                    // Grouped per catalog. A catalog with no skills still appears,
                                    // with an empty list.
                                    mapOf(
                                        "id" to it.id,
                                        "key" to it.key,
                                        "name" to it.name,
                                        "description" to it.description,
                                        "enabled" to it.enabled,
                                    )
                                },
                        )
                    },
            ),
        )
    }

    private fun read(scope: OrknuxScope, skill: AgentSkill): String {
        // Re-reads through the API by id to get the content and last-change fields. A null id or a
        // missing view throws, and run turns that into an error answer.
        val view = requireNotNull(api.skill(requireNotNull(skill.id)))
        // The catalog is answered by name, which is null when its id finds no catalog.
        return mapper.writeValueAsString(
            linkedMapOf(
                "id" to view.id,
                "key" to view.key,
                "name" to view.name,
                "description" to view.description,
                "catalog" to catalogs.findByIdOrNull(view.catalogId)?.name,
                "enabled" to view.enabled,
                "lastModifiedAt" to view.lastModifiedAt,
                "lastModifiedBy" to view.lastModifiedBy,
                CONTENT to view.content,
                "url" to linkTo(scope, view.id),
            ),
        )
    }

    private fun create(scope: OrknuxScope, asked: JsonNode): String {
        // A name that is absent, not a string or only whitespace is refused before anything is
        // written.
        val name = text(asked.path("name")) ?: return refuse("What is the skill called? Give it a name.")
        val catalog =
            text(asked.path(CATALOG))?.let {
                // An unknown catalog is refused. When no catalog is given, null is passed and
                // createSkill decides.
                catalogCalled(scope, it) ?: return refuse("There is no skill catalog called $it here")
            }
        // key, description and content go through as null when absent or blank.
        val made =
            api.createSkill(
                CreateSkillInput(
                    workspaceId = scope.workspaceId,
                    name = name,
                    key = text(asked.path(KEY)),
                    description = text(asked.path(DESCRIPTION)),
                    content = text(asked.path(CONTENT)),
                    catalogId = catalog,
                ),
            )
        return mapper.writeValueAsString(
            mapOf(
                "created" to made.name,
                "id" to made.id,
                "key" to made.key,
                "catalog" to catalogs.findByIdOrNull(made.catalogId)?.name,
                "url" to linkTo(scope, made.id),
            ),
        )
    }

    /**
     * Resolves any new catalog before calling the API. An unknown catalog therefore stops the
     * update with nothing changed.
     */
    private fun update(scope: OrknuxScope, skill: AgentSkill, asked: JsonNode): String {
        val catalog =
            text(asked.path(CATALOG))?.let {
                catalogCalled(scope, it) ?: return refuse("There is no skill catalog called $it here")
            }
        val saved =
            api.updateSkill(
                requireNotNull(skill.id),
                UpdateSkillInput(
                    name = text(asked.path("name")),
                    description = if (asked.has(DESCRIPTION)) asked.path(DESCRIPTION).asString("") else null,
                    content = text(asked.path(CONTENT)),
                    catalogId = catalog,
                ),
            )
        return mapper.writeValueAsString(
            mapOf(
                "updated" to saved.name,
                "id" to saved.id,
                "key" to saved.key,
                "url" to linkTo(scope, saved.id),
            ),
        )
    }

    /**
     * Looks the skill up in this order: key ignoring case, exact name, then numeric id. With "42",
     * a skill whose key is "42" wins over the skill whose id is 42. A skill with that id in
     * another workspace is refused as not found here.
     */
    private fun withSkill(scope: OrknuxScope, asked: JsonNode, then: (AgentSkill) -> String): String {
        val named = text(asked.path(SKILL)) ?: return refuse("Which skill? Give its key, name or id.")
        val skill =
            skills.findByWorkspaceIdAndKeyIgnoreCase(scope.workspaceId, named)
                ?: skills.findByWorkspaceIdAndName(scope.workspaceId, named)
                ?: named.toLongOrNull()?.let { skills.findByIdOrNull(it) }
                    ?.takeIf { it.workspaceId == scope.workspaceId }
                ?: return refuse("There is no skill called $named here. $LIST lists them.")
        return then(skill)
    }

    /**
     * Tries the exact name first, then a numeric id checked against the workspace. Catalogs have
     * no key lookup. The catalog's id is answered, or null when nothing matches.
     */
    private fun catalogCalled(scope: OrknuxScope, named: String): Long? =
        (
            catalogs.findByWorkspaceIdAndName(scope.workspaceId, named)
                ?: named.toLongOrNull()?.let { catalogs.findByIdOrNull(it) }
                    ?.takeIf { it.workspaceId == scope.workspaceId }
            )?.id

    private fun linkTo(scope: OrknuxScope, id: Long?): String {
        // When the installation address is empty, the first allowed origin is used with trailing
        // slashes removed. With none either, the link is relative, for example
        // /workspace/7/skills/12.
        val base = address.base().ifEmpty { web.allowedOrigins.firstOrNull()?.trimEnd('/').orEmpty() }
        return "$base/workspace/${scope.workspaceId}/skills/$id"
    }

    /**
     * Only string nodes count. "  x " gives "x", while "   ", a number or a missing field gives
     * null.
     */
    private fun text(node: JsonNode): String? = node.takeIf { it.isString }?.asString()?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Refusals are ordinary results, an object with one "error" field, so the conversation can
     * read them and try again.
     */
    private fun refuse(said: String): String = mapper.writeValueAsString(mapOf("error" to said))

    companion object {
        // These public names are what clients call. specs, run and NAMES all use them, so changing
        // one renames the tool everywhere at once.
        const val LIST = "orknux_workspace_skills"
        const val READ = "orknux_skill"
        const val CREATE = "orknux_create_skill"
        const val UPDATE = "orknux_update_skill"
        val NAMES = setOf(LIST, READ, CREATE, UPDATE)

        // Argument field names shared by the specs and the parsers, so a parameter described to
        // the client is the one read back.
        private const val SKILL = "skill"
        private const val CATALOG = "catalog"
        private const val DESCRIPTION = "description"
        private const val CONTENT = "content"
        private const val KEY = "key"

        // The most skills list fetches in its single page.
        private const val MANY = 500
        // Embedded in both the create and update descriptions, so a writing agent sees the
        // expected skill shape in the tool text itself.
        private const val FORMAT_SAID =
            "A skill is markdown that starts with a header: a line of three hyphens, a line `name: ...`, " +
                "a line `description: ...`, and three hyphens again. Then a `# Title`, an `## Objective` saying what an agent " +
                "following it is trying to achieve, and `## Steps` as a list. Write it for an agent that knows nothing of this " +
                "conversation. One without the header is refused, and the refusal says what is wrong."
    }
}
