// PLACEHOLDER until issue 8 merges
package io.telrarel.orknux.connector.connection

import org.springframework.stereotype.Component

/** What Slack calls the members of a workspace's Slack connections. */
@Component
class SlackDirectory {
    fun memberName(connectionId: Long, member: String): String? = null
}
