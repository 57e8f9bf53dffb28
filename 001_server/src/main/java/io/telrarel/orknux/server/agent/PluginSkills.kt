package io.telrarel.orknux.server.agent

/** The name of the catalog holding a plugin's skills, by the plugin's key. */
fun catalogOf(key: String) = "${key}_plugin"
