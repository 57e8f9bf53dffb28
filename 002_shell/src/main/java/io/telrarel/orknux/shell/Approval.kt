package io.telrarel.orknux.shell

/** Whether the command just asked about may run. */
sealed interface Approval {
    /** Run this command, this once. */
    data object Once : Approval

    /** Run it, and allow [pattern]. */
    data class Pattern(val pattern: String) : Approval

    /** Do not run it. */
    data object Declined : Approval
}
