package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import jakarta.persistence.EntityManager
import java.time.OffsetDateTime
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * A workspace's issue tracker over GraphQL: issues with a type, a status, labels and an assignee,
 * their comments, links, relations and observers. Every change is written to the issue's events.
 */
@Controller
class IssueAPI(
    private val issues: IssueRepository,
    private val types: IssueTypeRepository,
    private val comments: IssueCommentRepository,
    private val attachments: IssueAttachmentRepository,
    private val links: IssueLinkRepository,
    private val relations: IssueRelationRepository,
    private val observers: IssueObserverRepository,
    private val events: IssueEventRepository,
    private val statuses: IssueStatusCatalogue,
    private val agents: AgentRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val issueBin: IssueBin,
    private val entities: EntityManager,
) {

    @QueryMapping
    @Transactional(readOnly = true)
    fun workspaceIssues(
        @Argument workspaceId: Long,
        @Argument status: String?,
        @Argument search: String?,
        @Argument labels: List<String>?,
        @Argument typeId: Long?,
    ): List<IssueView> {
        access.requireVisible(workspaceId)
        // A null typeId becomes AnyType rather than a filter on a missing type.
        val type = typeId?.let { OfType(it) } ?: AnyType
        // Null labels mean no label filter. Numbers grow per workspace, so this lists issues in
        // creation order.
        return issues.findAll(issueFilter(workspaceId, status, search, labels.orEmpty(), type = type), Sort.by("number"))
            .map(::view)
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun issue(@Argument id: Long): IssueView = view(visible(id))

    @QueryMapping
    @Transactional(readOnly = true)
    fun issueEvents(@Argument issueId: Long): List<IssueEventView> {
        visible(issueId)
        // Ordered by time, then id, so events at the same instant keep the order they were written
        // in.
        return events.findByIssueIdOrderByAtAscIdAsc(issueId).map {
            IssueEventView(requireNotNull(it.id), it.kind, it.actor, it.was, it.became, it.at.toString())
        }
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun issueTypes(@Argument workspaceId: Long): List<IssueTypeView> {
        access.requireVisible(workspaceId)
        return types.findByWorkspaceIdOrderByNameAsc(workspaceId).map(::typeView)
    }

    @QueryMapping
    fun issueStatuses(@Argument workspaceId: Long): List<IssueStatusDefinition> {
        access.requireVisible(workspaceId)
        return statuses.of(workspaceId)
    }

    /** Each status of the board, in its order, with how many issues are on it. */
    @QueryMapping
    fun issueStatusCounts(@Argument workspaceId: Long): List<IssueStatusCount> {
        access.requireVisible(workspaceId)
        return statuses.counts(workspaceId)
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun issueLabelCounts(@Argument workspaceId: Long): List<LabelCount> {
        access.requireVisible(workspaceId)
        return issues.labelCounts(workspaceId)
    }

    @MutationMapping
    fun addIssueStatus(
        @Argument workspaceId: Long,
        @Argument key: String,
        @Argument label: String,
        @Argument color: String?,
        @Argument closed: Boolean?,
    ): IssueStatusDefinition {
        // Adding a status needs only visibility of the workspace, not administration.
        access.requireVisible(workspaceId)
        // A missing closed flag adds an open status.
        val added = statuses.add(workspaceId, key, label, color, closed ?: false)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Issue status ${added.label} (${added.key}) added")
        return added
    }

    @MutationMapping
    fun updateIssueStatus(
        @Argument id: Long,
        @Argument label: String?,
        @Argument color: String?,
        @Argument initial: Boolean?,
        @Argument closed: Boolean?,
    ): IssueStatusDefinition {
        // The status is loaded first to learn its workspace for the access check.
        access.requireVisible(statuses.status(id).workspaceId)
        val changed = statuses.change(id, label, color, initial, closed)
        audit.record(changed.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Issue status ${changed.label} (${changed.key}) changed")
        return changed
    }

    @MutationMapping
    fun reorderIssueStatuses(@Argument workspaceId: Long, @Argument ids: List<Long>): List<IssueStatusDefinition> {
        access.requireVisible(workspaceId)
        val ordered = statuses.reorder(workspaceId, ids)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Issue statuses reordered: ${ordered.joinToString(", ") { it.label }}")
        return ordered
    }

    @MutationMapping
    fun removeIssueStatus(@Argument id: Long): Boolean {
        access.requireVisible(statuses.status(id).workspaceId)
        val removed = statuses.remove(id)
        audit.record(removed.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Issue status ${removed.label} (${removed.key}) removed")
        // Answers true whenever remove returns.
        return true
    }

    /** A type by name; the name a workspace already has is handed back as it is. */
    @MutationMapping
    @Transactional
    fun createIssueType(@Argument workspaceId: Long, @Argument name: String): IssueTypeView {
        access.requireVisible(workspaceId)
        // The trimmed name must have 1 to 60 characters; otherwise it is refused with
        // IssueTitleInvalidException carrying 60.
        val named = name.trim().takeIf { it.length in 1..TYPE_MOST } ?: throw IssueTitleInvalidException(TYPE_MOST)
        // A type with the same trimmed name is returned instead of saving a duplicate.
        return typeView(types.named(workspaceId, named) ?: types.save(IssueType(workspaceId = workspaceId, name = named)))
    }

    @MutationMapping
    @Transactional
    fun createIssue(@Argument workspaceId: Long, @Argument input: IssueInput): IssueView {
        access.requireVisible(workspaceId)
        val me = currentUser()
        // Flushed at once so the issue has the id that the CREATED event requires.
        val issue = issues.saveAndFlush(
            Issue(
                workspaceId = workspaceId,
                number = issues.lastNumber(workspaceId) + 1,
                title = titleOf(input.title),
                description = input.description?.trim()?.ifEmpty { null },
                status = input.status?.let { statuses.named(workspaceId, it).key } ?: statuses.initialOf(workspaceId),
                type = input.typeId?.let { typeOf(workspaceId, it) },
                reporter = me,
                assignee = assigneeOf(workspaceId, input.assigneeKind, input.assigneeId),
                labels = labelsOf(input.labels.orEmpty()),
                lastModifiedBy = me,
            ),
        )
        event(issue, IssueEventKind.CREATED, null, "#${issue.number} ${issue.title}")
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Issue #${issue.number} created")
        return view(issue)
    }

    /** Sends the issue, with all it owns, to the recycle bin; the tasks it produced let go of it. */
    @MutationMapping
    @Transactional
    fun deleteIssue(@Argument id: Long): Boolean {
        val issue = visible(id)
        // The bin receives the issue before anything it owns is deleted.
        issueBin.bin(issue)
        attachments.deleteAll(attachments.findByIssueIdOrderByUploadedAtAsc(id))
        links.deleteAll(links.findByIssueIdOrderByAddedAtAscIdAsc(id))
        relations.deleteAll(relations.touching(id))
        observers.deleteAll(observers.findByIssueIdOrderByAddedAtAscIdAsc(id))
        events.deleteAll(events.findByIssueIdOrderByAtAscIdAsc(id))
        // Tasks stay; only their issueId is cleared. This bulk update goes straight to the
        // database, past any Task already loaded.
        entities.createQuery("update Task t set t.issueId = null where t.issueId = :id").setParameter("id", id).executeUpdate()
        // The issue goes last, after every row that points at its id.
        issues.delete(issue)
        audit.record(issue.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Issue #${issue.number} deleted")
        return true
    }

    /** Changes what [input] gives; each field that changes becomes an event. */
    @MutationMapping
    @Transactional
    fun updateIssue(@Argument id: Long, @Argument input: IssueInput): IssueView {
        val issue = visible(id)
        val ws = issue.workspaceId
        // A field changes, and leaves an event, only when the new value differs; null input fields
        // are left alone.
        input.title?.let { titleOf(it) }?.takeIf { it != issue.title }?.let {
            event(issue, IssueEventKind.TITLE, issue.title, it); issue.title = it
        }
        if (input.description != null) {
            // A blank description clears it to null, while a null description leaves it as it is.
            val text = input.description.trim().ifEmpty { null }
            if (text != issue.description) {
                event(issue, IssueEventKind.DESCRIPTION, issue.description, text); issue.description = text
            }
        }
        input.status?.let { statuses.named(ws, it).key }?.takeIf { it != issue.status }?.let {
            event(issue, IssueEventKind.STATUS, issue.status, it); issue.status = it
        }
        // Types compare by id, so setting one where there was none counts as a change.
        input.typeId?.let { typeOf(ws, it) }?.takeIf { it.id != issue.type?.id }?.let {
            event(issue, IssueEventKind.TYPE, issue.type?.name, it.name); issue.type = it
        }
        // Labels compare as sets; the event shows both sides sorted, e.g. "bug, ui" becoming "bug,
        // ui, urgent".
        input.labels?.let { labelsOf(it) }?.takeIf { it != issue.labels }?.let {
            event(issue, IssueEventKind.LABELS, issue.labels.sorted().joinToString(", "), it.sorted().joinToString(", "))
            issue.labels = it
        }
        // Either assignee field replaces the assignee; a blank assigneeId without a kind clears
        // it.
        if (input.assigneeKind != null || input.assigneeId != null) {
            val assignee = assigneeOf(ws, input.assigneeKind, input.assigneeId)
            if (assignee?.kind != issue.assignee?.kind || assignee?.id != issue.assignee?.id) {
                event(issue, IssueEventKind.ASSIGNEE, issue.assignee?.describe(), assignee?.describe())
                issue.assignee = assignee
            }
        }
        // Saved even when nothing changed, so lastModifiedAt and lastModifiedBy move on every
        // call.
        return view(touched(issue))
    }

    @MutationMapping
    @Transactional
    fun commentOnIssue(@Argument issueId: Long, @Argument content: String): IssueCommentView {
        val issue = visible(issueId)
        val comment = IssueComment(author = currentUser(), content = contentOf(content))
        issue.comments.add(comment)
        // The issue's last comment time is the new comment's creation time.
        issue.lastCommentAt = comment.createdAt
        // The save merges the new comment into a copy of its own; that copy carries the id.
        val saved = touched(issue).comments.last()
        event(issue, IssueEventKind.COMMENTED, null, saved.content)
        return commentView(saved)
    }

    /** Only the comment's author may change it. */
    @MutationMapping
    @Transactional
    fun editIssueComment(@Argument id: Long, @Argument content: String): IssueCommentView {
        val (issue, comment) = ownComment(id)
        val text = contentOf(content)
        if (text != comment.content) {
            event(issue, IssueEventKind.COMMENT_EDITED, comment.content, text)
            comment.content = text
            // The edit time moves only when the text really changed.
            comment.editedAt = OffsetDateTime.now()
            touched(issue)
        }
        return commentView(comment)
    }

    @MutationMapping
    @Transactional
    fun deleteIssueComment(@Argument id: Long): Boolean {
        val (issue, comment) = ownComment(id)
        issue.comments.remove(comment)
        // A removal is written as COMMENT_EDITED with no new text.
        event(issue, IssueEventKind.COMMENT_EDITED, comment.content, null)
        touched(issue)
        return true
    }

    @MutationMapping
    @Transactional
    fun addIssueLink(@Argument issueId: Long, @Argument url: String, @Argument title: String?): IssueView {
        val issue = visible(issueId)
        val address = url.trim()
        // An address that does not parse gives a null uri, which the check below refuses.
        val uri = runCatching { java.net.URI(address) }.getOrNull()
        if (uri?.scheme?.lowercase() !in setOf("http", "https") || uri?.host.isNullOrBlank()) {
            throw IssueLinkInvalidException("A link needs an http or https address")
        }
        links.save(IssueLink(issueId = issueId, url = address, title = title?.trim()?.ifEmpty { null }, addedBy = currentUser()))
        return view(touched(issue))
    }

    @MutationMapping
    @Transactional
    fun removeIssueLink(@Argument id: Long): Boolean {
        val link = links.findByIdOrNull(id) ?: throw IssueLinkNotFoundException(id)
        visible(link.issueId)
        // Seeing the issue is not enough; only whoever added the link may remove it.
        if (link.addedBy != currentUser()) throw IssueLinkNotYoursException()
        links.delete(link)
        return true
    }

    /** Ties two issues of one workspace; a pair already related is handed back as it is. */
    @MutationMapping
    @Transactional
    fun relateIssues(@Argument issueId: Long, @Argument otherIssueId: Long, @Argument kind: IssueRelationKind?): IssueView {
        val issue = visible(issueId)
        // The other issue must be in the same workspace and not the issue itself; otherwise it is
        // reported as not found.
        val other = issues.findByIdOrNull(otherIssueId)?.takeIf { it.workspaceId == issue.workspaceId && it.id != issue.id }
            ?: throw IssueNotFoundException(otherIssueId)
        // A pair already related gets no second relation and no event.
        if (relations.between(issueId, otherIssueId) == null) {
            val relation = relations.save(
                IssueRelation(issueId = issueId, otherIssueId = otherIssueId, kind = kind ?: IssueRelationKind.RELATES_TO, linkedBy = currentUser()),
            )
            // Each issue gets an event, written from its own side.
            event(issue, IssueEventKind.RELATED, null, "${relation.kind} #${other.number}")
            event(other, IssueEventKind.RELATED, null, "${relation.kind} of #${issue.number}")
        }
        return view(issue)
    }

    @MutationMapping
    @Transactional
    fun unrelateIssues(@Argument issueId: Long, @Argument otherIssueId: Long): IssueView {
        val issue = visible(issueId)
        relations.between(issueId, otherIssueId)?.let {
            relations.delete(it)
            // The other issue's number reads "null" when that issue no longer exists.
            event(issue, IssueEventKind.UNRELATED, "${it.kind} #${issues.findByIdOrNull(otherIssueId)?.number}", null)
        }
        return view(issue)
    }

    /** Follows an issue; without a kind and an id, the caller follows it. */
    @MutationMapping
    @Transactional
    fun observeIssue(@Argument issueId: Long, @Argument kind: AssigneeKind?, @Argument observerId: String?): IssueView {
        val issue = visible(issueId)
        // Without a kind, USER; without an id, the caller. Both are then set, so assigneeOf does
        // not return null and the assertions hold.
        val who = assigneeOf(issue.workspaceId, kind ?: AssigneeKind.USER, observerId ?: currentUser())!!
        // Observing twice adds no row and no event.
        val already = observers.findByIssueIdOrderByAddedAtAscIdAsc(issueId).any { it.kind == who.kind && it.observerId == who.id }
        if (!already) {
            observers.save(IssueObserver(issueId = issueId, kind = who.kind!!, observerId = who.id!!, addedBy = currentUser()))
            event(issue, IssueEventKind.OBSERVED, null, who.describe())
        }
        return view(issue)
    }

    @MutationMapping
    @Transactional
    fun unobserveIssue(@Argument issueId: Long, @Argument kind: AssigneeKind?, @Argument observerId: String?): IssueView {
        val issue = visible(issueId)
        val wanted = kind ?: AssigneeKind.USER
        val id = observerId ?: currentUser()
        // Removes every matching row with one event each; no match changes nothing.
        observers.findByIssueIdOrderByAddedAtAscIdAsc(issueId).filter { it.kind == wanted && it.observerId == id }.forEach {
            observers.delete(it)
            event(issue, IssueEventKind.UNOBSERVED, "${wanted.name.lowercase()} $id", null)
        }
        return view(issue)
    }

    /** Only whoever attached a file may take it down. */
    @MutationMapping
    @Transactional
    fun deleteIssueAttachment(@Argument id: Long): Boolean {
        val attachment = attachments.findByIdOrNull(id) ?: throw IssueAttachmentNotFoundException(id)
        val issue = visible(attachment.issueId)
        // Seeing the issue is not enough; only the uploader may delete the file.
        if (attachment.uploadedBy != currentUser()) throw IssueAttachmentNotYoursException(id)
        attachments.delete(attachment)
        event(issue, IssueEventKind.DETACHED, attachment.filename, null)
        return true
    }

    /** The issue, when the caller sees its workspace. */
    fun visible(id: Long): Issue {
        // An unknown id is refused before any access check.
        val issue = issues.findByIdOrNull(id) ?: throw IssueNotFoundException(id)
        access.requireVisible(issue.workspaceId)
        return issue
    }

    /** Writes one change to the issue's history. */
    fun event(issue: Issue, kind: IssueEventKind, was: String?, became: String?) {
        // The issue needs an id, so events are written only after it has been saved.
        events.save(IssueEvent(issueId = requireNotNull(issue.id), kind = kind, actor = currentUser(), was = was, became = became))
    }

    fun view(issue: Issue): IssueView {
        val id = requireNotNull(issue.id)
        val me = currentUser()
        return IssueView(
            id = id,
            workspaceId = issue.workspaceId,
            number = issue.number,
            title = issue.title,
            description = issue.description,
            status = issue.status,
            type = issue.type?.let(::typeView),
            reporter = issue.reporter,
            assignee = issue.assignee?.takeIf { it.kind != null && it.id != null }?.let {
                // Shown only with both kind and id; for an agent the name is looked up.
                AssigneeView(it.kind!!, it.id!!, nameOf(issue.workspaceId, it.kind!!, it.id!!), it.kind!!.name.lowercase())
            },
            labels = issue.labels.sorted(),
            attachments = attachments.findByIssueIdOrderByUploadedAtAsc(id).map { attachmentView(it, me) },
            links = links.findByIssueIdOrderByAddedAtAscIdAsc(id).map {
                // The last flag tells the caller whether the link is theirs to remove.
                IssueLinkView(requireNotNull(it.id), it.url, it.title, githubOf(it.url), it.addedBy, it.addedAt.toString(), it.addedBy == me)
            },
            related = relations.touching(id).mapNotNull { relation ->
                val outgoing = relation.issueId == id
                // A relation whose other issue is gone is left out of the view.
                val other = issues.findByIdOrNull(if (outgoing) relation.otherIssueId else relation.issueId) ?: return@mapNotNull null
                IssueRelationView(
                    requireNotNull(relation.id), relation.kind, outgoing, requireNotNull(other.id), other.number,
                    other.title, other.status, relation.linkedBy, relation.linkedAt.toString(),
                )
            },
            observers = observers.findByIssueIdOrderByAddedAtAscIdAsc(id).map {
                IssueObserverView(requireNotNull(it.id), it.kind, it.observerId, it.addedBy, it.addedAt.toString())
            },
            comments = issue.comments.map(::commentView),
            lastCommentAt = issue.lastCommentAt?.toString(),
            createdAt = issue.createdAt.toString(),
            lastModifiedAt = issue.lastModifiedAt.toString(),
            lastModifiedBy = issue.lastModifiedBy,
        )
    }

    /**
     * The address is the one IssueAttachmentAPI serves downloads from.
     */
    fun attachmentView(it: IssueAttachment, me: String = currentUser()) = IssueAttachmentView(
        requireNotNull(it.id), it.commentId, it.filename, it.contentType, it.size,
        "/api/issue-attachments/${it.id}", it.uploadedBy, it.uploadedAt.toString(), it.uploadedBy == me,
    )

    private fun commentView(it: IssueComment) = IssueCommentView(
        requireNotNull(it.id), it.author, it.content, it.createdAt.toString(), it.editedAt?.toString(), it.author == currentUser(),
    )

    private fun typeView(it: IssueType) =
        IssueTypeView(requireNotNull(it.id), it.workspaceId, it.name, issues.countByWorkspaceIdAndType(it.workspaceId, it).toInt())

    private fun ownComment(id: Long): Pair<Issue, IssueComment> {
        val issueId = comments.issueOf(id) ?: throw IssueCommentNotFoundException(id)
        val issue = visible(issueId)
        val comment = issue.comments.first { it.id == id }
        // Seeing the issue is not enough; only the author may edit or delete a comment.
        if (comment.author != currentUser()) throw IssueCommentNotYoursException(id)
        return issue to comment
    }

    fun touched(issue: Issue): Issue {
        // Every change stamps who made it and when.
        issue.lastModifiedAt = OffsetDateTime.now()
        issue.lastModifiedBy = currentUser()
        return issues.saveAndFlush(issue)
    }

    private fun titleOf(title: String?): String =
        title?.trim()?.takeIf { it.length in 1..TITLE_MOST } ?: throw IssueTitleInvalidException(TITLE_MOST)

    private fun contentOf(content: String): String = content.trim().ifEmpty { throw IssueCommentEmptyException() }

    private fun typeOf(workspaceId: Long, id: Long): IssueType =
        types.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId } ?: throw IssueTypeNotFoundException(id)

    /**
     * Trimmed, blanks dropped, cut to 60 characters, duplicates merged: [" bug ", "", "bug"] gives
     * {"bug"}.
     */
    private fun labelsOf(labels: List<String>): MutableSet<String> =
        labels.map { it.trim() }.filter { it.isNotEmpty() }.map { it.take(LABEL_MOST) }.toMutableSet()

    /** No kind and no id is no assignee; a kind needs an id and the reverse; an agent must be the workspace's. */
    private fun assigneeOf(workspaceId: Long, kind: AssigneeKind?, id: String?): Assignee? {
        // A blank id counts as no id.
        val named = id?.trim()?.ifEmpty { null }
        if (kind == null && named == null) return null
        if (kind == null || named == null) throw IssueAssigneeKindMissingException()
        // An agent id must be a number naming an agent of this workspace; other kinds are taken as
        // given.
        if (kind == AssigneeKind.AGENT &&
            named.toLongOrNull()?.let { agents.findByIdOrNull(it) }?.takeIf { it.workspaceId == workspaceId } == null
        ) {
            throw IssueAssigneeInvalidException(kind, named)
        }
        return Assignee(kind, named)
    }

    private fun nameOf(workspaceId: Long, kind: AssigneeKind, id: String): String = when (kind) {
        // Falls back to the raw id when the agent is gone or belongs to another workspace.
        AssigneeKind.AGENT -> id.toLongOrNull()?.let { agents.findByIdOrNull(it) }?.takeIf { it.workspaceId == workspaceId }?.name ?: id
        else -> id
    }

    /**
     * For example "agent 7".
     */
    private fun Assignee.describe() = "${kind?.name?.lowercase()} $id"

    /** "owner/repo#12" for a GitHub issue or pull request address, else null. */
    private fun githubOf(url: String): String? =
        GITHUB.matchEntire(url.trim())?.let { "${it.groupValues[1]}#${it.groupValues[2]}" }

    /**
     * Without an authenticated caller, actions are recorded as "system".
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    private companion object {
        const val TITLE_MOST = 200
        const val TYPE_MOST = 60
        const val LABEL_MOST = 60
        /**
         * The whole address must match, so one with a query or fragment gives null.
         */
        val GITHUB = Regex("""https?://github\.com/([^/]+/[^/]+)/(?:issues|pull)/(\d+)/?""")
    }
}
