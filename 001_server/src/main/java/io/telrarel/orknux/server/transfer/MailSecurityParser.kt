/*
 * Maps a JSON node's text to the MailSecurity with that exact name, else calls bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.connection.MailSecurity
import tools.jackson.databind.JsonNode

internal val MailSecurityParser: (JsonNode, String) -> MailSecurity = { n, k ->
    MailSecurity.values().find { it.name == n.asString() } ?: bad(k, n)
}
