/*
 * Gathers one issue's fields, its status, people and related lists into one immutable value; type
 * and assignee reuse IssueTypeView and AssigneeView and may be null.
 */
package io.telrarel.orknux.server.issue

/**
 * As a data class, its equality and copy() cover every field, including all nested lists.
 */
data class IssueView(
    val id: Long,
    val workspaceId: Long,
    val number: Int,
    val title: String,
    val description: String?,
    val status: String,
    val type: IssueTypeView?,
    val reporter: String,
    val assignee: AssigneeView?,
    val labels: List<String>,
    val attachments: List<IssueAttachmentView>,
    val links: List<IssueLinkView>,
    val related: List<IssueRelationView>,
    val observers: List<IssueObserverView>,
    val comments: List<IssueCommentView>,
    val lastCommentAt: String?,
    val createdAt: String,
    val lastModifiedAt: String,
    val lastModifiedBy: String,
)
