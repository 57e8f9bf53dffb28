package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.McpServerRepository
import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.plugin.Marketplace
import io.telrarel.orknux.server.plugin.OfferedIntegrationTag
import io.telrarel.orknux.server.plugin.OfferedRecommendation
import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.user.AppUserRepository
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.Sort
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import java.net.URI
import java.net.URLEncoder

/**
 * The "what can I connect to this workspace?" surface. The suggestions come from the plugin
 * marketplace and are personalised here: anything already connected is marked, and the setup
 * prompt is rendered with this install's own values.
 */
@Controller
class IntegrationRecommendationAPI(
    private val marketplace: Marketplace,
    private val access: WorkspaceAccess,
    private val mcpServers: McpServerRepository,
    private val connections: WorkspaceConnectionRepository,
    private val web: WebProperties,
    private val users: AppUserRepository,
    @Value("\${orknux.version:unknown}") private val version: String,
) {

    /**
     * The marketplace page for this server, personalised: the prompt is rendered with this install's
     * address and workspace, and each card says whether it's already plugged in.
     */
    @QueryMapping
    fun integrationRecommendations(
        @Argument workspaceId: Long,
        @Argument search: String?,
        @Argument tag: String?,
        @Argument after: String?,
        @Argument order: IntegrationSort?,
        @Argument ascending: Boolean?,
    ): IntegrationRecommendations {
        val workspace = access.requireVisible(workspaceId)

        // The workspace is checked before this return, so a caller who can't see it is refused
        // even when no marketplace is set up.
        if (!marketplace.configured) return IntegrationRecommendations(configured = false, items = emptyList(), next = null, total = 0)


        // Names are normalised so a card's key or name can match a connected server despite case,
        // spaces or dashes.
        val connected = mcpServers.findByWorkspaceId(workspaceId, Sort.by("name"))
            .map { normal(it.name) }
            .toSet()

        // Context for the marketplace: server version, the workspace's connection types and the user's language.
        val context = linkedMapOf(
            "server" to version,
            "connectionTypes" to connections.findByWorkspaceId(workspaceId, Sort.by("name")).map { it.type.name }.distinct(),
            "language" to preferredLanguage(),
        )

        // RECOMMENDED without a direction is the default order, so no sort is sent for it;
        // a direction is only sent along with an order.
        val sort = when {
            // A direction given without any order is dropped too, because the ascending value
            // passed below is only kept when an order is set.
            order != null && !(order == IntegrationSort.RECOMMENDED && ascending == null) -> order.name
            else -> null
        }
        // A null page means the marketplace couldn't answer, and the result then reports it as not
        // configured, the same as when it is unset.
        val page = marketplace.integrations(context, search, tag, after, sort, order?.let { ascending }) ?: return IntegrationRecommendations(configured = false, items = emptyList(), next = null, total = 0)

        // These are the only names a prompt may use; any other placeholder stays visible in the
        // text.
        val values = mapOf(
            "orknuxUrl" to base(),
            "workspace" to workspace.name,
            "mcpServersUrl" to "${base()}/workspace/$workspaceId/integrations",
            "serverVersion" to version,
        )

        return IntegrationRecommendations(
            configured = true,
            items = page.items.map { offered -> offered.card(values, connected) },
            next = page.next,
            total = page.total,
        )
    }

    /**
     * The marketplace's integration tags. Empty when the marketplace is unset or returns none.
     */
    @QueryMapping
    fun integrationTags(): List<OfferedIntegrationTag> =
        if (marketplace.configured) marketplace.integrationTags().orEmpty() else emptyList()

    /** The card that goes to the browser, with links checked and the prompt filled in for this install. */
    private fun OfferedRecommendation.card(values: Map<String, String>, connected: Set<String>): IntegrationRecommendation {
        val integration = integration
        // Icons are turned into paths on this server, keyed by the integration, in place of the
        // marketplace's own URLs.
        val iconKey = integration.icon?.let { iconPath(integration.key, it, dark = false) }
        val darkIconKey = integration.iconDark?.let { iconPath(integration.key, it, dark = true) }
        return IntegrationRecommendation(
            icon = iconKey,
            iconDark = darkIconKey,
            key = integration.key,
            name = integration.name,
            vendor = integration.vendor,
            summary = integration.summary,
            description = integration.description,
            tags = integration.tags,
            homepage = integration.homepage?.takeIf { web(it) },
            repository = integration.repository?.takeIf { web(it) },
            license = integration.license,
            maintainer = integration.maintainer,
            popularity = integration.popularity,
            github = integration.github?.takeIf { web(it.url) },
            kind = integration.kind,
            transport = integration.transport,
            runsOn = integration.runsOn,
            sampleTools = integration.sampleTools,
            effort = integration.effort,
            minutes = integration.minutes,
            requirements = integration.requirements,
            needsAdmin = integration.needsAdmin,
            steps = integration.steps,
            claudePrompt = fill(integration.claudePrompt, values).take(PROMPT_LENGTH),
            reason = reason,
            installed = installed || normal(integration.key) in connected || normal(integration.name) in connected,
            tooOld = integration.minimumServer?.takeIf { newer(it, version) }?.let {
                "Its setup is written for Orknux $it or newer, and this server runs $version."
            },
        )
    }

    /** An icon becomes a path on this server; the client never fetches a third party's URL. */
    private fun iconPath(key: String, url: String, dark: Boolean): String {
        // Only the last path segment of the icon URL, without its query, goes into the version
        // parameter, so a changed icon file gives the client a new path.
        val name = URLEncoder.encode(url.substringAfterLast('/').substringBefore('?'), Charsets.UTF_8)
        // The key is encoded because it becomes a path segment and could hold slashes or spaces.
        val encodedKey = URLEncoder.encode(key, Charsets.UTF_8)
        return "/api/integrations/$encodedKey/icon?v=$name${if (dark) "&dark=true" else ""}"
    }

    /**
     * The trailing slash is trimmed so the joined URLs never contain a double slash.
     */
    private fun base(): String = web.baseUrl.trimEnd('/')

    /**
     * The signed-in user's language to ask the marketplace in. Null when there's no signed-in user
     * behind the request or the user has no language set.
     */
    private fun preferredLanguage(): String? {
        // A request with no authentication has no user to look up, so the marketplace is asked
        // with no language.
        val name = SecurityContextHolder.getContext().authentication?.name ?: return null
        return users.findByUsername(name)?.language
    }

    companion object {
        /** The longest setup prompt sent to the client. */
        const val PROMPT_LENGTH = 4_000

        /**
         * Only word characters are allowed inside the braces, so "{{ name }}" with spaces is not a
         * placeholder and stays as written.
         */
        private val PLACEHOLDER = Regex("""\{\{(\w+)}}""")

        /**
         * `{{name}}` becomes a value; unknown placeholders are left visible rather than blanked.
         */
        fun fill(prompt: String, values: Map<String, String>): String =
            PLACEHOLDER.replace(prompt) { values[it.groupValues[1]] ?: it.value }

        /** Only http(s) addresses with a host are offered as links. */
        fun web(address: String): Boolean =
            runCatching { URI.create(address) }.getOrNull()?.let { uri ->
                uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank()
            } ?: false

        /**
         * Lowercase, letters and digits only: "Supabase MCP" and "supabase-mcp" are treated as the
         * same thing.
         */
        fun normal(name: String): String = name.lowercase().filter { it.isLetterOrDigit() }

        /**
         * Whether a setup written for the [needed] version needs something this [running] server doesn't
         * have. A version that can't be read means there is no claim to check, so it isn't made.
         */
        fun newer(needed: String, running: String): Boolean {
            // An unreadable version on either side gives false, so no note is shown rather than a
            // wrong one.
            val wanted = parts(needed) ?: return false
            val have = parts(running) ?: return false
            // Missing trailing parts count as zero, so "2.1" and "2.1.0" compare equal; the first
            // differing part decides, e.g. needed "2.10" against running "2.9" compares 10 with 9
            // and gives true.
            for (i in 0 until maxOf(wanted.size, have.size)) {
                val w = wanted.getOrElse(i) { 0 }
                val h = have.getOrElse(i) { 0 }
                if (w != h) return w > h
            }
            return false
        }

        /** The numeric parts of a version, ignoring any `-` suffix; null if a part isn't a number. */
        private fun parts(version: String): List<Int>? =
            version.substringBefore('-').split('.').map { it.toIntOrNull() ?: return null }
    }
}
