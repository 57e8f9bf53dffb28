/*
 * Flattens a stored download row into the shape the API returns. Counters, flags and ids are
 * copied as they are, while timestamps become strings through toString, and a next-attempt or
 * finish time that is null stays null.
 */
package io.telrarel.orknux.server.update

/** A download in any state, as the API shows it. */
data class ServerReleaseDownloadView(
	val id: Long,
	val source: ServerReleaseSource,
	val version: String?,
	val host: String,
	val state: ServerReleaseDownloadState,
	val received: Long,
	val total: Long?,
	val bytesPerSecond: Long,
	val attempts: Int,
	val resumed: Int,
	val failedInRow: Int,
	val nextAttemptAt: String?,
	val lastError: String?,
	val activate: Boolean,
	val releaseId: Long?,
	val failure: String?,
	val startedBy: String,
	val startedAt: String,
	val finishedAt: String?,
) {
	companion object {
		/**
		 * The id!! throws if the row has no id yet, so only rows that already carry one can be
		 * shown.
		 */
		fun of(row: ServerReleaseDownload) = ServerReleaseDownloadView(
			id = row.id!!,
			source = row.source,
			version = row.version,
			host = row.host,
			state = row.state,
			received = row.received,
			total = row.total,
			bytesPerSecond = row.bytesPerSecond,
			attempts = row.attempts,
			resumed = row.resumed,
			failedInRow = row.failedInRow,
			nextAttemptAt = row.nextAttemptAt?.toString(),
			lastError = row.lastError,
			activate = row.activate,
			releaseId = row.releaseId,
			failure = row.failure,
			startedBy = row.startedBy,
			startedAt = row.startedAt.toString(),
			finishedAt = row.finishedAt?.toString(),
		)
	}
}
