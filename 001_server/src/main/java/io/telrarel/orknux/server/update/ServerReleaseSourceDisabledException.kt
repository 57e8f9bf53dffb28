package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The flag that gates this [source] (**ORKNUX_SELF_UPDATE_UPLOAD, ORKNUX_SELF_UPDATE_URL, or
 * ORKNUX_SELF_UPDATE_OFFICIAL**) is false on this installation.
 */
class ServerReleaseSourceDisabledException(
    val source: ServerReleaseSource,
) : RuntimeException(
    "This installation does not take server releases from that source (${variableOf(source)} is false).",
),
    Refusal {
    /**
     * The refusal arguments carry both the source name and its variable, so a client can name the
     * switch without its own lookup.
     */
    override val arguments: Map<String, String> get() = mapOf("source" to source.name, "variable" to variableOf(source))

    /**
     * Kept in the companion so the constructor's message can name the variable before the instance
     * exists.
     */
    companion object {
        /** The environment variable that switches [source] on or off. */
        fun variableOf(source: ServerReleaseSource): String = when (source) {
            // The `when` has no else branch, so adding a source stops compiling until its variable
            // is named here.
            ServerReleaseSource.ORKNUX_AI -> "ORKNUX_SELF_UPDATE_OFFICIAL"
            ServerReleaseSource.UPLOAD -> "ORKNUX_SELF_UPDATE_UPLOAD"
            ServerReleaseSource.URL -> "ORKNUX_SELF_UPDATE_URL"
        }
    }
}
