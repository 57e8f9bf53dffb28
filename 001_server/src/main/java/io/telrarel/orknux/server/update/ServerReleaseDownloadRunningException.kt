package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** A download of the same release is still running. */
class ServerReleaseDownloadRunningException(val id: Long) :
    RuntimeException("Download $id of that release is still running."), Refusal {
    /**
     * [id] is the running download that blocked the new one.
     */
    override val arguments get() = mapOf("id" to id)
}
