/*
 * Checks editor text for grammar and spelling with LanguageTool, either through an in-process
 * engine per language or through an external server. The server address comes from a stored
 * installation setting, or from the configured property when no setting row exists. Each query
 * checks that the caller is signed in, and grammarCheck also validates the language and the text
 * length before check chooses a path by reading server() afresh. The admin mutation stores an
 * address, records an audit entry and returns the refreshed settings. Both paths turn matches into
 * the same view, stripping suggestion tags and capping replacements.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.connector.proxy.ProxyRouter
import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettingRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap

import kotlin.text.Charsets

import org.languagetool.JLanguageTool
import org.languagetool.Languages
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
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
 * Grammar checking for the writer's editor: LanguageTool, by default the copy the Orknux server
 * carries and uses itself, or a LanguageTool server the installation points the editor at.
 *
 * The local engine is loaded once per language, on the first check of that language; checks of one
 * language are serialised on its engine. The external server is reached through the proxy router,
 * and a server that cannot be reached fails the check rather than falling back to the local engine.
 */
@Controller
class DocumentGrammar(
    private val settings: InstallationSettingRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    @Value("\${orknux.grammar.server-url:}")
    private val configuredServer: String,
    private val router: ProxyRouter,
    private val mapper: ObjectMapper,
    private val tuning: Tuning = Tuning.DEFAULTS,
) {

    /**
     * Engines keyed by document language code such as "en", filled lazily by local and shared
     * across requests; nothing here ever removes one.
     */
    private val local = ConcurrentHashMap<String, JLanguageTool>()

    @QueryMapping
    fun grammarCheck(@Argument language: String, @Argument text: String): List<GrammarMatchView> {
        access.requireSignedIn()
        // An unknown language is rejected before the length check, and the error lists every
        // accepted code.
        val code = DocumentLanguages.of(language)
            ?: throw DocumentSettingInvalidException("language", language, DocumentLanguages.ALL.joinToString(" or "))
        val most = tuning.get(Tunable.GRAMMAR_TEXT_MOST)
        // The limit applies to the UTF-16 character count and is checked before blankness, so
        // overlong whitespace is still rejected.
        if (text.length > most) throw GrammarTextTooLongException(text.length, most)
        // Blank text returns no matches without loading an engine or contacting a server.
        if (text.isBlank()) return emptyList()
        return check(code, text)
    }

    @QueryMapping
    fun grammarSettings(): GrammarSettingsView {
        access.requireSignedIn()
        return GrammarSettingsView(
            pauseMillis = tuning.get(Tunable.GRAMMAR_PAUSE_MILLIS),
            textMost = tuning.get(Tunable.GRAMMAR_TEXT_MOST),
            languages = DocumentLanguages.ALL,
            server = server(),
            serverConfigured = configuredServer.trim().ifEmpty { null },
        )
    }

    @MutationMapping
    @Transactional
    fun setGrammarServer(@Argument url: String?): GrammarSettingsView {
        access.requireAdmin()
        // Null and whitespace-only input both become empty.
        val given = url?.trim().orEmpty()
        // An empty value reverts the installation to the built-in checker, stored as empty rather
        // than deleted.
        if (given.isNotEmpty()) {
            // A string that cannot be parsed becomes null, and so is invalid.
            val parsed = runCatching { URI(given) }.getOrNull()
            // Only http and https with a host pass; "localhost:8081" parses with scheme
            // "localhost" and is rejected.
            val valid = parsed != null && parsed.scheme in setOf("http", "https") && !parsed.host.isNullOrBlank()
            if (!valid) throw GrammarServerInvalidException(given)
        }
        // The existing row is reused, or a new one is created under the SERVER key.
        val setting = settings.findByIdOrNull(SERVER) ?: InstallationSetting(SERVER)
        setting.value = given
        setting.lastModifiedAt = OffsetDateTime.now()
        // Falls back to "orknux" when the security context holds no authentication.
        setting.lastModifiedBy = SecurityContextHolder.getContext().authentication?.name ?: "orknux"
        settings.save(setting)
        audit.record(
            null,
            WorkspaceAuditCategory.WORKSPACE,
            if (given.isEmpty()) "Grammar is checked by the built-in LanguageTool"
            else "Grammar is checked by the LanguageTool server at $given",
        )
        // Rebuilt from the repository, so the returned view reflects the value just saved.
        return grammarSettings()
    }

    /** The installation's own LanguageTool server, or null to check locally. */
    fun server(): String? =
        (settings.findByIdOrNull(SERVER)?.value ?: configuredServer).trim().ifEmpty { null }

    fun check(language: String, text: String): List<GrammarMatchView> {
        // Read on every check, so a change applies to the next request. A stored empty value
        // selects the local engine even when the property is set, because only a missing row falls
        // back to configuredServer.
        val url = server()
        return if (url == null) local(language, text) else remote(url, language, text)
    }

    private fun local(language: String, text: String): List<GrammarMatchView> {
        // The first check of a language loads its engine inside computeIfAbsent, so concurrent
        // first calls wait instead of loading twice. VARIANTS.getValue throws for a code with no
        // entry, since check is public and takes any string.
        val tool = local.computeIfAbsent(language) {
            val started = System.nanoTime()
            val loaded = JLanguageTool(Languages.getLanguageForShortCode(VARIANTS.getValue(it)))
            log.info("LanguageTool loaded {} in {} ms", language, (System.nanoTime() - started) / 1_000_000)
            loaded
        }
        // Locking on the cached engine serialises checks of one language, while different
        // languages can run in parallel.
        val found = synchronized(tool) { tool.check(text) }
        // A match with fromPos 4 and toPos 9 gives offset 4 and length 5. A blank short message
        // becomes null, and only the first five suggestions are kept.
        return found.map { match ->
            GrammarMatchView(
                offset = match.fromPos,
                length = match.toPos - match.fromPos,
                message = TAGS.replace(match.message, ""),
                shortMessage = match.shortMessage?.takeIf { it.isNotBlank() },
                replacements = match.suggestedReplacements.take(REPLACEMENTS),
                rule = match.rule.id,
                spelling = match.rule.isDictionaryBasedSpellingRule,
            )
        }
    }

    private fun remote(url: String, language: String, text: String): List<GrammarMatchView> {
        // Both values are form-encoded in UTF-8, so "pl" is sent as language=pl-PL.
        val form = "language=${encoded(VARIANTS.getValue(language))}&text=${encoded(text)}"
        // All trailing slashes are trimmed so the check path is joined with exactly one slash.
        val request = HttpRequest.newBuilder(URI.create(url.trimEnd('/') + CHECK))
            .timeout(Duration.ofSeconds(tuning.get(Tunable.GRAMMAR_SERVER_TIMEOUT_SECONDS).toLong()))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build()
        val body: JsonNode = try {
            // The router supplies the HTTP client and adds its authorization to the request.
            val response = router.client()
                .send(router.authorized(request), HttpResponse.BodyHandlers.ofString())
            // Error statuses are turned into an IOException so they share the failure handling
            // below.
            if (response.statusCode() >= 400) throw IOException("it answered ${response.statusCode()}")
            mapper.readTree(response.body())
        } catch (failure: Exception) {
            // Restores the interrupt flag before the exception is converted.
            if (failure is InterruptedException) Thread.currentThread().interrupt()
            log.warn("The LanguageTool server at {} could not check a text: {}", url, failure.message)
            // Every failure, including unparseable JSON, becomes this exception; there is no
            // fallback to the local engine.
            throw GrammarServerUnreachableException(url)
        }
        // A missing "matches" field yields an empty list. Absent fields default to 0 or an empty
        // string, suggestions without a "value" are dropped before five are taken, and spelling is
        // true only for the issue type "misspelling".
        return body.path("matches").values().map { match ->
            GrammarMatchView(
                offset = match.path("offset").asInt(),
                length = match.path("length").asInt(),
                message = TAGS.replace(match.path("message").asString(""), ""),
                shortMessage = match.path("shortMessage").asString("").takeIf { it.isNotBlank() },
                replacements = match.path("replacements").values()
                    .mapNotNull { it.path("value").asString(null) }
                    .take(REPLACEMENTS),
                rule = match.path("rule").path("id").asString(""),
                spelling = match.path("rule").path("issueType").asString("") == "misspelling",
            )
        }
    }

    private fun encoded(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

    private companion object {
        val log = LoggerFactory.getLogger(DocumentGrammar::class.java)

        /** The installation setting holding the LanguageTool server's address. */
        const val SERVER = "grammar.server.url"

        /** The LanguageTool language code each document language is checked with. */
        val VARIANTS = mapOf("en" to "en-US", "pl" to "pl-PL")

        /** Most suggestions kept per match. */
        const val REPLACEMENTS = 5

        /** The `<suggestion>` tags LanguageTool wraps around replacement text inside messages. */
        val TAGS = Regex("</?suggestion>")

        // Path appended to the trimmed server address for each remote check.
        const val CHECK = "/v2/check"
    }
}
