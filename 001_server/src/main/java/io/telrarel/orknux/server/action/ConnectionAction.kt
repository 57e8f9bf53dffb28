/*
 * Enumerates four connection actions: two for messages and two for issues.
 */
package io.telrarel.orknux.server.action

enum class ConnectionAction {
    SEND_MESSAGE,
    REPLY_IN_THREAD,
    CREATE_ISSUE,
    UPDATE_ISSUE,
    ;
}
