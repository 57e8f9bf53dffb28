/*
 * Uses the wrapped comparator first and falls back to id only on a tie.
 */
package io.telrarel.orknux.server.errors

class ErrorRecordIdDescendingThenComparator(
    private val previous: Comparator<ErrorRecord>
) : Comparator<ErrorRecord> {

    override fun compare(a: ErrorRecord, b: ErrorRecord): Int {
        val previousCompare = previous.compare(a, b)

        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Swapped arguments put higher ids first.
            compareValues(b.id, a.id)
        }
    }
}
