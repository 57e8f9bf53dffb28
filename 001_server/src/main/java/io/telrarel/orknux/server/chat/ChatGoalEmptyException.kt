/*
 * Refusal for a request that gives no goal; it is answered as BAD_REQUEST.
 */
package io.telrarel.orknux.server.chat

class ChatGoalEmptyException : ChatGoalRefusedException("Say what the goal is.")
