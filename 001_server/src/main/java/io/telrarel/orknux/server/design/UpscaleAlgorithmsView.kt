/*
 * Algorithm names offered for upscaling, an optional preferred one with its optional reason, and
 * restorer names.
 */
package io.telrarel.orknux.server.design

data class UpscaleAlgorithmsView(
    val names: List<String>,
    val preferred: String?,
    val reason: String?,
    val restorers: List<String>,
)
