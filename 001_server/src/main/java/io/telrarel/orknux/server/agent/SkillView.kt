/*
 * A flat view of one skill, with its ids, text fields, enabled flag and last-modified details as
 * strings; SkillPage holds a list of these.
 */
package io.telrarel.orknux.server.agent

data class SkillView(
    val id: Long,
    val workspaceId: Long,
    val catalogId: Long,
    val name: String,
    val key: String,
    val description: String?,
    val content: String,
    val enabled: Boolean,
    val lastModifiedAt: String,
    val lastModifiedBy: String,
)
