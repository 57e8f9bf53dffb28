package io.telrarel.orknux.connector.connection

/**
 * A message heard on a Slack connection's Socket Mode link, published for whatever starts work on
 * it (the connection triggers). [payload] is JSON: `user`, `connection`, `action` (MESSAGE, MENTION
 * or REPLY), `text`, `channel`, `ts` and `thread`.
 */
data class SlackMessageHeard(val connectionId: Long, val payload: String)
