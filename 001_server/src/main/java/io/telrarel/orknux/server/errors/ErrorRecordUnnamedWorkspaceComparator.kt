/*
 * Named workspaces sort first: a missing or null name gives true, which sorts after false.
 */
package io.telrarel.orknux.server.errors

class ErrorRecordUnnamedWorkspaceComparator(
    private val names: Map<Long, String?>
) : Comparator<ErrorRecord> {

    override fun compare(a: ErrorRecord, b: ErrorRecord) =
        compareValues(names[a.workspaceId] == null, names[b.workspaceId] == null)
}
