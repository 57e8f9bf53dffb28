package io.telrarel.orknux.shell

import java.net.InetAddress
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Pairing Orknux Shell with a server: a pairing code, bare or inside a pair link,
 * is traded for a client credential.
 */
internal object Pairing {
    /** What Orknux Shell pairs as, sent as `client`. */
    const val CLIENT = "Shell"

    /** The refusal code meaning a client credential reached a route outside its doors. */
    const val ELSEWHERE = "ClientCredentialElsewhere"

    /** Three and three characters, hyphen optional, without the look-alikes I, O, 0 and 1. */
    private const val CODE = "[A-HJ-NP-Za-hj-np-z2-9]{3}-?[A-HJ-NP-Za-hj-np-z2-9]{3}"

    /**
     * Anchored on both ends, so a code with anything around it is not a code; callers trim first.
     */
    private val CODE_SHAPE = Regex("""^$CODE$""")
    /**
     * `group(1)` — the server — keeps any path before `/pair/`, so a server mounted
     * below its origin keeps that path.
     */
    private val LINK_SHAPE =
        Regex("""^(https?://.+)/pair/($CODE)/?$""", RegexOption.IGNORE_CASE)

    /** Whether [text] is a pairing code on its own. */
    fun isCode(text: String): Boolean = CODE_SHAPE.matches(text.trim())

    /** The `(server, code)` a pair link says it is, or null for anything that isn't one. */
    fun parse(text: String): Pair<String, String>? {
        val server = LINK_SHAPE.matchEntire(text.trim())?.groupValues ?: return null
        val origin = server[1].trimEnd('/')
        // A host has to follow the scheme directly.
        if (!Regex("""^https?://[^/\s]+""", RegexOption.IGNORE_CASE).containsMatchIn(origin)) return null
        // The code is returned as the link spelled it, hyphen and case unchanged.
        return origin to server[2]
    }

    /**
     * What the server will list this client as: the short host name, when there is one.
     */
    fun name(): String {
        // Any failure of the lookup, or a blank short name, falls through to the environment
        // variables.
        val host = runCatching { InetAddress.getLocalHost().hostName }
            .getOrNull()?.substringBefore('.')?.takeIf { it.isNotBlank() }
            // Otherwise whatever the environment names the machine.
            ?: System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME")
        // With no host found at all, the plain name still gives the server something to list.
        return if (host.isNullOrBlank()) "Orknux Shell" else "Orknux Shell on $host"
    }

    /** Trades a code for a credential on [client]'s server. */
    fun trade(client: OrknuxClient, code: String, name: String = name()): String {
        val body = Json.obj()
            .put("code", code.trim())
            .put("client", CLIENT)
            .put("name", name)

        // The body is sent whatever the code's shape; the server decides whether it is valid.
        val reply = client.post("/api/clients/pair", body)

        // A 404 here is not a wrong code: the server has no pairing endpoint at all.
        if (reply.status == 404)
            throw OrknuxException("${client.server} does not pair clients - is it an Orknux server, and a recent one?", 404)

        // A refusal may carry no JSON body; then the message comes from the status and raw body.
        val said = runCatching { reply.json() }.getOrNull()
        if (!reply.ok)
            throw OrknuxException(
                str(said, "error") ?: OrknuxClient.refusalOf(reply.status, reply.body),
                reply.status, str(said, "code"),
            )

        // A 2xx reply without a "credential" string is still a failure, with no status or code
        // attached.
        return str(said, "credential")
            ?: throw OrknuxException("${client.server} did not hand back a credential.")
    }

    /**
     * What a credential can actually do — found by asking the server for `/api/session`.
     */
    fun reach(server: String, credential: String): Reach {
        val reply = OrknuxClient(server, credential).get("/api/session")
        if (reply.ok) {
            // A session reply whose body isn't JSON still counts as enough, just without a
            // username.
            val username = runCatching { str(reply.json(), "username") }.getOrNull()
            return Reach.Enough(username)
        }
        val said = runCatching { reply.json() }.getOrNull()
        // Only the ELSEWHERE code maps to ClientDoorsOnly; any other refusal, coded or not, is
        // Refused.
        return when (str(said, "code")) {
            ELSEWHERE -> Reach.ClientDoorsOnly
            else -> Reach.Refused(str(said, "error") ?: OrknuxClient.refusalOf(reply.status, reply.body))
        }
    }

    /** What [reach] found. */
    sealed interface Reach {
        /** The credential reads the session; [username] when the reply names one. */
        data class Enough(val username: String?) : Reach

        /** A client credential the server keeps to its client routes. */
        data object ClientDoorsOnly : Reach

        /** Refused, with the reason to show. */
        data class Refused(val reason: String) : Reach
    }
}
