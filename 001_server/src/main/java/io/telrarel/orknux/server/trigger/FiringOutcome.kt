/*
 * Lists the possible results of one attempt to fire a trigger.
 */
package io.telrarel.orknux.server.trigger

enum class FiringOutcome {
    STARTED,
    NO_INSTANCE,
    CONDITION_DID_NOT_HOLD,
    UNDECIDED,
    FAILED,
    WORKFLOW_DISABLED,
    UNAUTHENTICATED,
    NOT_WATCHED,
}
