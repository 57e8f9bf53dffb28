/*
 * Turns a box's answer about itself into a view: the companion's factory copies an orkbox Info
 * field by field, converting its three second counts with toInt and mapping each runtime through
 * BoxRuntimeView.of.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.orkbox.model.Info

/** What the box answers about itself. */
data class BoxInfoView(
    val name: String,
    val version: String,
    val defaultRuntime: String,
    val defaultTtlSeconds: Int,
    val maxTtlSeconds: Int,
    val defaultIdleTimeoutSeconds: Int,
    val maxSessions: Int,
    val runtimes: List<BoxRuntimeView>,
) {
    companion object {
        /**
         * maxSessions passes through unconverted, while map keeps the runtimes in Info's order.
         */
        fun of(info: Info) =
            BoxInfoView(
                info.name,
                info.version,
                info.defaultRuntime,
                info.defaultTtlSeconds.toInt(),
                info.maxTtlSeconds.toInt(),
                info.defaultIdleTimeoutSeconds.toInt(),
                info.maxSessions,
                info.runtimes.map(BoxRuntimeView::of),
            )
    }
}
