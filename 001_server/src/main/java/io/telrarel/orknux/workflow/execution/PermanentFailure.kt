// PLACEHOLDER until issue 18 merges
package io.telrarel.orknux.workflow.execution

/** A failure that retrying would not change. */
interface PermanentFailure {
    val permanent: Boolean
}
