package io.telrarel.orknux.server.device

import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.JsonNode

/**
 * Where a person's devices take their commands: each kind under its own path
 * (`/api/browser`, `/api/desktop`, `/api/claude`, `/api/terminal`). A device waits on `next` for
 * its next command (200 `{id, action, arguments}`, or 204 when none came in the wait), posts what
 * came of it to `answer` (`{id, result}` or `{id, error}`), and may bind a chat to itself with
 * `claim`. Every poll is recorded as the client's use.
 */
@RestController
class DeviceLinkAPI(
    private val links: DeviceLinks,
    private val uses: ClientUseRepository,
    transactions: PlatformTransactionManager,
) {
    /**
     * Use writes run in transactions of their own, apart from the long poll.
     */
    private val writing = TransactionTemplate(transactions)
    private val log = LoggerFactory.getLogger(javaClass)

    /** When each client's use was last written, so a client polling again and again is written once a minute. */
    private val written = ConcurrentHashMap<List<String?>, Instant>()

    /**
     * An unknown kind in the path gives 404.
     */
    @GetMapping("/api/{kind}/next")
    fun next(
        @PathVariable kind: String,
        @RequestParam(required = false) client: String?,
        @RequestParam(required = false) version: String?,
        @RequestParam(required = false) instance: String?,
    ): ResponseEntity<Any> {
        val device = DeviceKind.ofPath(kind) ?: return ResponseEntity.notFound().build()
        val user = user()
        // Use is recorded before the wait, so a poll that waits the full 25 seconds still counts
        // as seen when it arrived.
        used(user, device, client, version, instance)
        // A blank instance counts as none. Null after the wait means nothing came, and the answer
        // is 204.
        val command = links.next(user, device, client, version, WAIT_MILLIS, instance?.ifBlank { null })
            ?: return ResponseEntity.noContent().build()
        return ResponseEntity.ok(mapOf("id" to command.id, "action" to command.action, "arguments" to command.arguments))
    }

    @PostMapping("/api/{kind}/answer")
    fun answer(@PathVariable kind: String, @RequestBody body: JsonNode): ResponseEntity<Void> {
        val device = DeviceKind.ofPath(kind) ?: return ResponseEntity.notFound().build()
        // An answer without an id is a 400.
        val id = body.path("id").asString("").ifBlank { null } ?: return ResponseEntity.badRequest().build()
        val answer = DeviceAnswer(
            result = body.get("result")?.takeIf { !it.isNull },
            error = body.get("error")?.takeIf { !it.isNull }?.let { if (it.isString) it.stringValue() else it.toString() },
        )
        val taken = links.answer(user(), device, id, answer)
        // 404 when the links did not take the answer for this person, kind and id.
        return ResponseEntity.status(if (taken) HttpStatus.NO_CONTENT else HttpStatus.NOT_FOUND).build()
    }

    /** Binds a chat to the connection named `instance`, so only that one answers for it. */
    @PostMapping("/api/{kind}/claim")
    fun claim(@PathVariable kind: String, @RequestBody body: JsonNode): ResponseEntity<Void> {
        val device = DeviceKind.ofPath(kind) ?: return ResponseEntity.notFound().build()
        // The chat is required. A missing instance is passed on as "".
        val chat = body.path("chat").asString("").ifBlank { null } ?: return ResponseEntity.badRequest().build()
        links.claim(user(), device, chat, body.path("instance").asString(""))
        return ResponseEntity.noContent().build()
    }

    /** Records that the person's client of a kind was seen, under the name its computer is listed by. */
    private fun used(user: String, kind: DeviceKind, client: String?, version: String?, instance: String?) {
        // Listed by instance, else client, else the kind's name, and cut to 200 characters.
        val name = (instance?.ifBlank { null } ?: client?.ifBlank { null } ?: kind.said).take(200)
        // Client and version are in the key, so a new version is written at once rather than after
        // the minute.
        val key = listOf(user, kind.name, name, client, version)
        val now = Instant.now()
        // Example: written at 10:00:00, a poll at 10:00:45 skips and one at 10:01:01 writes.
        if (written[key]?.isAfter(now.minusSeconds(USE_WRITTEN_SECONDS)) == true) return
        // Marked before the write, so polls within the minute skip it while the write runs.
        written[key] = now
        // A write that finds the database busy is given up: the poll goes on, and the next one writes it.
        runCatching { writing.executeWithoutResult {
            // Shadows the Instant above; the row stores an OffsetDateTime.
            val now = OffsetDateTime.now()
            val row = uses.findByUsernameAndKindAndName(user, kind.name, name)
                ?: ClientUse(username = user.take(120), kind = kind.name, name = name, firstSeen = now)
            row.client = client?.take(64)
            row.version = version?.take(64)
            row.lastSeen = now
            uses.save(row)
        } }.onFailure {
            // Forgetting the mark lets the next poll retry instead of waiting out the minute.
            written.remove(key)
            log.debug("Could not write down the use of {}'s {}: {}", user, kind.path, it.message)
        }
    }

    /**
     * Fails the request when there is no authentication.
     */
    private fun user(): String =
        SecurityContextHolder.getContext().authentication?.name ?: throw IllegalArgumentException("Nobody is signed in.")

    private companion object {
        /** How long a poll waits for a command: a client asks again the moment an answer ends. */
        const val WAIT_MILLIS = 25_000L

        /** How often a client's continued use is written down. */
        const val USE_WRITTEN_SECONDS = 60L
    }
}
