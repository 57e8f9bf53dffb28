/*
 * Adapts one Job's progress method into a one-argument function that forwards each
 * DownloadProgress to that Job.
 */
package io.telrarel.orknux.server.update

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ServerReleaseDownloadsStartOfficialProgress(receiver0: Any) : FunctionReferenceImpl(
	1,
	receiver0,
	ServerReleaseDownloads.Job::class.java,
	"progress",
	"progress(Lio/telrarel/orknux/server/update/DownloadProgress;)V",
	0,
), Function1<DownloadProgress, Any?> {
	/**
	 * Throws ClassCastException if the bound receiver is not a Job.
	 */
	override fun invoke(progress: DownloadProgress) {
		(this.receiver as ServerReleaseDownloads.Job).progress(progress)
	}
}
