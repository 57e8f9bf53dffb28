package io.telrarel.orknux.server.action

/** What an action does to a run: does something and goes on, or waits for something. */
enum class ActionType { EXECUTE, WAIT }
