package io.telrarel.orknux.server.security

/**
 * The client/server compatibility rule, decided from versions alone: the MAJOR of both sides
 * must be equal. Minor and patch may differ freely.
 */
object ClientCompatibility {

    /** The MAJOR of a version string, or null when none is readable. */
    fun majorOf(version: String?): Int? =
        version?.trim()?.removePrefix("v")?.substringBefore('.')?.substringBefore('-')?.toIntOrNull()

    /**
     * The refusal text when [client] cannot work against a server of [server], or null when they
     * are compatible, when the server version cannot be read, or when no client version is given.
     * A client version that is given but cannot be read is refused.
     */
    fun refusal(server: String, client: String?): String? {
        // An unreadable server version never refuses, so a build without a set version accepts
        // every client.
        val ours = majorOf(server) ?: return null
        // A blank client version counts as absent and is accepted; "v3.1.0-rc" reads as major 3.
        val theirs = client?.takeIf { it.isNotBlank() }?.let {
            majorOf(it) ?: return "This server cannot read the client version \"${it.take(40)}\"."
        } ?: return null
        // Only the major is compared, so "2.9.1" and "2.0.0" are compatible.
        if (theirs == ours) return null
        return when {
            // The client is behind BY MAJOR: only it can move. Minors are fine within the major.
            theirs < ours -> "This server runs Orknux $server, which needs a client of version $ours. " +
                "This client is $client: update it."
            // The client is ahead BY MAJOR: only the server can move.
            else -> "This server runs Orknux $server, and this client is $client, which needs a " +
                "server of version $theirs. Update the server, or use a client of version $ours."
        }
    }
}
