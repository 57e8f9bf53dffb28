/*
 * Orders error records newest first by swapping the arguments to compareValues.
 */
package io.telrarel.orknux.server.errors

class ErrorRecordAtDescendingComparator : Comparator<ErrorRecord> {
    override fun compare(a: ErrorRecord, b: ErrorRecord) = compareValues(b.at, a.at)
}
