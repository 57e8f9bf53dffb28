/*
 * Refuses input sent mid-answer to a model that answers in one go.
 */
package io.telrarel.orknux.server.chat

class ChatCannotBeToldMidTurnException : RuntimeException("This chat's model answers in one go and cannot read anything while it does; send it once the answer is in")
