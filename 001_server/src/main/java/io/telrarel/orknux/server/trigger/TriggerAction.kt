package io.telrarel.orknux.server.trigger

/** What a connection trigger does on its own connection when it fires: run its workflow, or answer in the thread it heard. */
enum class TriggerAction { RUN_WORKFLOW, REPLY_IN_THREAD }
