package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** This host already keeps server release [version]. */
class ServerReleaseAlreadyStoredException(val version: String) :
    RuntimeException("Server release $version is already stored here."), Refusal {
    /**
     * The version goes out under the name "version".
     */
    override val arguments get() = mapOf("version" to version)
}
