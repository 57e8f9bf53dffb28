package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** There is no server release download with that id. */
class ServerReleaseDownloadNotFoundException(val id: Long) :
    RuntimeException("There is no server release download $id."), Refusal {
    /**
     * The missing id goes out under the name "id".
     */
    override val arguments get() = mapOf("id" to id)
}
