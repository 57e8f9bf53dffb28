package io.telrarel.orknux.server.agent

/** A tool an agent gives a temporary agent it makes, and how that agent holds it. */
data class TemporaryTool(val name: String, val visibility: TemporaryToolVisibility)
