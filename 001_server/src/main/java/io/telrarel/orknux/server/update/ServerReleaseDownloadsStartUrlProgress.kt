/*
 * Binds a Job's progress method as a one-argument function, so every DownloadProgress passed in
 * reaches that Job.
 */
package io.telrarel.orknux.server.update

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ServerReleaseDownloadsStartUrlProgress(receiver0: Any) : FunctionReferenceImpl(
	1,
	receiver0,
	ServerReleaseDownloads.Job::class.java,
	"progress",
	"progress(Lio/telrarel/orknux/server/update/DownloadProgress;)V",
	0,
), Function1<DownloadProgress, Any?> {
	/**
	 * The cast fails if the receiver given at construction is not a Job.
	 */
	override fun invoke(progress: DownloadProgress) {
		(this.receiver as ServerReleaseDownloads.Job).progress(progress)
	}
}
