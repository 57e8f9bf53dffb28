package io.telrarel.orknux.connector.connection

import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * What Slack's Web API says about the people and the bot of a Slack connection. The bot token is
 * the connection's secret, or that of the default connection it was made from; the API's address
 * is the setting `orknux.slack.api-url`.
 */
@Service
class SlackDirectory(
    private val connections: WorkspaceConnectionRepository,
    private val defaults: ConnectionRepository,
    private val router: ProxyRouter,
    private val json: ObjectMapper,
    @Value("\${orknux.slack.api-url:https://slack.com/api}") private val api: String,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * What Slack calls [member] of the Slack connection [connectionId]: the display name, else the
     * real name, else the handle. Null when the connection is not a Slack one or Slack does not say.
     */
    fun memberName(connectionId: Long, member: String): String? {
        val connection = connections.findByIdOrNull(connectionId)?.takeIf { it.type == ConnectionType.SLACK } ?: return null
        val token = tokenOf(connection) ?: return null
        return runCatching { call("users.info", token, mapOf("user" to member)) }
            .onFailure { log.info("Slack did not say who {} is: {}", member, it.message) }
            .getOrNull()
            ?.takeIf { it.path("ok").asBoolean(false) }
            ?.path("user")
            ?.let { user ->
                sequenceOf(user.path("profile").path("display_name"), user.path("real_name"), user.path("name"))
                    .map { it.asString("") }
                    .firstOrNull { it.isNotBlank() }
            }
    }

    /** Whether Slack takes [token], by `auth.test`. */
    fun check(token: String): CheckResult =
        runCatching { call("auth.test", token, emptyMap()) }.fold(
            { answer ->
                if (answer.path("ok").asBoolean(false))
                    CheckResult(CheckOutcome.CONNECTED, "Signed in to Slack as ${answer.path("user").asString("")} of ${answer.path("team").asString("")}.")
                else CheckResult(CheckOutcome.FAILED, "Slack refuses the token: ${answer.path("error").asString("no reason given")}.")
            },
            { CheckResult(CheckOutcome.FAILED, "Slack does not answer: ${it.message ?: it}") },
        )

    /** The connection's own token, else its default connection's. */
    fun tokenOf(connection: WorkspaceConnection): String? =
        connection.secret?.takeIf { it.isNotBlank() }
            ?: connection.connectionId?.let { defaults.findByIdOrNull(it) }?.secret?.takeIf { it.isNotBlank() }

    private fun call(method: String, token: String, query: Map<String, String>): JsonNode {
        val asked = query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
        val request = HttpRequest.newBuilder(URI("${api.trimEnd('/')}/$method" + if (asked.isEmpty()) "" else "?$asked"))
            .timeout(WAIT)
            .header("Authorization", "Bearer $token")
            .GET()
            .build()
        val answer = router.client().send(router.authorized(request), HttpResponse.BodyHandlers.ofString())
        if (answer.statusCode() != 200) error("$method answered ${answer.statusCode()}")
        return json.readTree(answer.body())
    }

    private companion object {
        val WAIT: Duration = Duration.ofSeconds(10)
    }
}
