/*
 * Pairs an assignee's kind and id with a name and a hint, all non-null.
 */
package io.telrarel.orknux.server.issue

data class AssigneeView(val kind: AssigneeKind, val id: String, val name: String, val hint: String)
