/*
 * Orders records by message with the supplied comparator, which receives messages that may be
 * null.
 */
package io.telrarel.orknux.server.errors

class ErrorRecordMessageComparator(
    private val comparator: Comparator<String?>
) : Comparator<ErrorRecord> {

    override fun compare(a: ErrorRecord, b: ErrorRecord) =
        comparator.compare(a.message, b.message)
}
