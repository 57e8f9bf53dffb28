/*
 * Holds one issue type's id, workspace id and name, plus an integer issues value.
 */
package io.telrarel.orknux.server.issue

data class IssueTypeView(val id: Long, val workspaceId: Long, val name: String, val issues: Int)
