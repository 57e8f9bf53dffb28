package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettingRepository
import io.telrarel.orknux.server.attachment.SettingNames
import io.telrarel.orknux.server.regex.AuthoredRegex
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.time.OffsetDateTime
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Which addresses the agents' HTTP tools may reach, for the whole installation: switched on or
 * off, and a list of rules (a regular expression over the URL and the methods it covers) read as
 * an allow list or a block list. Held as one installation setting ([SettingNames.HTTP_HOSTS]);
 * until an administrator sets it the HTTP tools are off.
 */
@Service
class HttpToolPolicy(
    private val rows: InstallationSettingRepository,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
) {

    /** The policy as it stands. */
    fun view(): HttpToolPolicyView {
        // A missing row, or a value that is not JSON, reads as switched off, allow-listed and with
        // no rules, so the HTTP tools stay off.
        val held = rows.findByIdOrNull(SettingNames.HTTP_HOSTS)?.value?.let { runCatching { mapper.readTree(it) }.getOrNull() }
            ?: return HttpToolPolicyView(false, HttpToolPolicyKind.ALLOW_LISTED, emptyList())
        return HttpToolPolicyView(
            enabled = held.path("enabled").booleanValue(),
            kind = runCatching { HttpToolPolicyKind.valueOf(held.path("kind").stringValue()) }.getOrDefault(HttpToolPolicyKind.ALLOW_LISTED),
            rules = (held.path("rules") as Iterable<JsonNode>).map { rule -> HttpToolRule(rule.path("url").stringValue(), (rule.path("methods") as Iterable<JsonNode>).map { it.stringValue() }) },
        )
    }

    /** Sets the policy, each rule checked first; a rule's position counts from 1. */
    @Transactional
    fun set(enabled: Boolean, kind: HttpToolPolicyKind, rules: List<HttpToolRuleInput>, by: String): HttpToolPolicyView {
        val checked = rules.mapIndexed { index, rule ->
            val position = index + 1
            // The pattern is kept trimmed, and it is checked for length and compiled in that
            // trimmed form.
            val pattern = rule.url.trim()
            if (pattern.isEmpty()) throw HttpToolRulePatternMissingException(position)
            if (AuthoredRegex.tooLong(pattern) != null) throw HttpToolRulePatternTooLongException(position, AuthoredRegex.MAX_PATTERN)
            // The pattern is compiled only to check it; refusal compiles it again for each
            // request.
            runCatching { Regex(pattern) }.onFailure { throw HttpToolRulePatternInvalidException(position, pattern, it.message ?: "unreadable") }
            // Methods are trimmed, uppercased and de-duplicated, and blanks are dropped: [" get",
            // "GET", ""] becomes ["GET"].
            val methods = rule.methods.map { it.trim().uppercase() }.filter { it.isNotEmpty() }.distinct()
            if (methods.isEmpty()) throw HttpToolRuleMethodsMissingException(position)
            methods.firstOrNull { it !in METHODS }?.let { throw HttpToolRuleMethodUnknownException(position, it) }
            HttpToolRule(pattern, methods)
        }
        // The first set creates the single row; later ones overwrite it.
        val held = rows.findByIdOrNull(SettingNames.HTTP_HOSTS) ?: InstallationSetting(SettingNames.HTTP_HOSTS)
        held.value = mapper.writeValueAsString(mapOf("enabled" to enabled, "kind" to kind.name, "rules" to checked))
        held.lastModifiedAt = OffsetDateTime.now()
        held.lastModifiedBy = by
        rows.save(held)
        // The view answered is read back from the stored row, so the caller sees exactly what was
        // kept.
        return view()
    }

    /** Whether the built-in tool [toolName] is offered: the HTTP tools only while the policy is on. */
    fun offers(toolName: String): Boolean = toolName !in HttpCapability.TOOLS || view().enabled

    /** Why [method] to [url] is refused, in a sentence for the model; null when it may go. */
    fun refusal(url: String, method: String): String? {
        val policy = view()
        // While the policy is off every request is refused, whatever the rules say.
        if (!policy.enabled) return "The HTTP tools are switched off on this installation."
        val seconds = tuning.get(Tunable.REGEX_MATCH_SECONDS)
        // A rule names the request when the method is among its methods and its pattern matches
        // within the tuned seconds. A pattern that throws or does not finish counts as no match.
        val named = policy.rules.any { rule ->
            method.uppercase() in rule.methods &&
                runCatching { AuthoredRegex.matches(Regex(rule.url), url, seconds) }.getOrDefault(false)
        }
        // An empty rule list refuses everything under ALLOW_LISTED and lets everything through
        // under BLOCK_LISTED.
        return when (policy.kind) {
            HttpToolPolicyKind.ALLOW_LISTED -> if (named) null else "$method $url is not on this installation's HTTP allow list."
            HttpToolPolicyKind.BLOCK_LISTED -> if (named) "$method $url is on this installation's HTTP block list." else null
        }
    }

    companion object {
        /** Every method the HTTP tools send. */
        val METHODS = listOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE")
    }
}
