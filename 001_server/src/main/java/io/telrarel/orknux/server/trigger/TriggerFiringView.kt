package io.telrarel.orknux.server.trigger

/** A trigger's latest firing: when, how it came out, the run it started and what was said about it. */
data class TriggerFiringView(val at: String, val outcome: FiringOutcome, val executionId: Long?, val message: String?)
