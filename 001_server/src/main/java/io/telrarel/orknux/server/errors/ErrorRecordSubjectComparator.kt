/*
 * Orders records by subject text, leaving the ordering rules to the supplied comparator.
 */
package io.telrarel.orknux.server.errors

class ErrorRecordSubjectComparator(
    private val comparator: Comparator<String>
) : Comparator<ErrorRecord> {

    override fun compare(a: ErrorRecord, b: ErrorRecord) =
        comparator.compare(a.subject, b.subject)
}
