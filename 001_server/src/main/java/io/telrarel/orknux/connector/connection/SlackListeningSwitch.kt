package io.telrarel.orknux.connector.connection

/** Whether this installation listens to Slack; the server's settings answer. */
interface SlackListeningSwitch {
    /**
     * Asked on every look; false closes every link.
     */
    fun on(): Boolean
}
