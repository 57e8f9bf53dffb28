/*
 * The four statuses a stored chat goal can be in.
 */
package io.telrarel.orknux.server.chat

enum class ChatGoalStatus {
    RUNNING, MET, STOPPED, EXHAUSTED
}
