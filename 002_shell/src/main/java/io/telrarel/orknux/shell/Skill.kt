/*
 * Holds one skill's key, name and catalog, with optional description and plugin.
 */
package io.telrarel.orknux.shell

data class Skill(
    val key: String,
    val name: String,
    val description: String?,
    val catalog: String,
    val plugin: String?,
)
