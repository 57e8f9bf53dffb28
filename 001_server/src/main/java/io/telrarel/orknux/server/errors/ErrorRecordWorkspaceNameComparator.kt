/*
 * Orders by the workspace's mapped name; unmapped ids and null names both reach the comparator as
 * null.
 */
package io.telrarel.orknux.server.errors

class ErrorRecordWorkspaceNameComparator(
    private val comparator: Comparator<String?>,
    private val names: Map<Long, String?>
) : Comparator<ErrorRecord> {

    override fun compare(a: ErrorRecord, b: ErrorRecord) =
        comparator.compare(names[a.workspaceId], names[b.workspaceId])
}
