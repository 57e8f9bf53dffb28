// PLACEHOLDER until plugins join the build
package io.telrarel.orknux.server.plugin

/** An installed plugin: its id and whether it is enabled. */
class Plugin(val id: Long? = null, val enabled: Boolean = false)
