package io.telrarel.orknux.server.llm

/** What waits in a session's inbox: an answer to something it asked, a schedule's run, a timer that rang, a watcher's news, or a message sent during a turn. */
enum class SessionEventKind { ANSWER, SCHEDULE, TIMER, MESSAGE, WATCHER }
