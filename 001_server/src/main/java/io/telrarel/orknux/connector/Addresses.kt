package io.telrarel.orknux.connector

/**
 * Addresses as people type them: a host alone is read as an https address, so "orknux.example.com"
 * and "https://orknux.example.com" name the same place.
 */
object Addresses {

    /** [address] trimmed, with `https://` in front when it names no scheme; blank stays blank. */
    fun withScheme(address: String): String {
        val given = address.trim()
        if (given.isEmpty()) return given
        return if (given.contains("://")) given else "https://$given"
    }
}
