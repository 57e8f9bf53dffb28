/*
 * Sorts by source name alphabetically (AGENT, MODEL, RUN), not by declaration order.
 */
package io.telrarel.orknux.server.errors

class ErrorRecordSourceNameComparator : Comparator<ErrorRecord> {
    override fun compare(a: ErrorRecord, b: ErrorRecord) =
        compareValues(a.source.name, b.source.name)
}
