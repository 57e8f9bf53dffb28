package io.telrarel.orknux.server.chat

/** Ends the turn once a plan is put to the person; their answer, [interactionId], wakes the chat later. */
class PlanPresented(val interactionId: Long?) : AgentRoundHalted("A plan was put to the person")
