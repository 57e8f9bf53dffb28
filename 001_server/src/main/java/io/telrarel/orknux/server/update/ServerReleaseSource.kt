package io.telrarel.orknux.server.update

/**
 * How a stored release got here. Each source has its own switch: `ORKNUX_SELF_UPDATE_OFFICIAL`
 * for ORKNUX_AI, `ORKNUX_SELF_UPDATE_UPLOAD` for UPLOAD and `ORKNUX_SELF_UPDATE_URL` for URL.
 */
enum class ServerReleaseSource {
    /**
     * Each value maps to its own switch in ServerReleaseSourceDisabledException.variableOf, so a
     * new source needs a branch there too.
     */
    ORKNUX_AI,
    UPLOAD,
    URL,
}
