/*
 * Turns an issue into a JSON snapshot and later rebuilds a new issue from that text. bin reads the
 * issue's comments, attachment files, links, observers, events, relations and produced task ids,
 * writes them into nested maps, and passes the JSON string to the recycle bin. recreate parses
 * that JSON, saves a new issue first, and then saves each owned row against the new id.
 * Attachments refer to comments by their position in the comment list, and relations store which
 * end this issue was. Attachment ids in the text are then rewritten to the new ids.
 */
package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.recyclebin.RecycleBin
import jakarta.persistence.EntityManager
import java.time.OffsetDateTime
import java.util.Base64
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Sends an issue to the recycle bin as a JSON snapshot of the issue plus everything owned
 * by it: comments, attachment bytes, links, observers, activity, relations and the ids of
 * the tasks it produced. [recreate] writes such a snapshot back as a new issue.
 */
@Service
class IssueBin(
    private val issues: IssueRepository,
    private val types: IssueTypeRepository,
    private val attachments: IssueAttachmentRepository,
    private val links: IssueLinkRepository,
    private val relations: IssueRelationRepository,
    private val observers: IssueObserverRepository,
    private val events: IssueEventRepository,
    private val statuses: IssueStatusCatalogue,
    private val store: AttachmentStore,
    private val recycleBin: RecycleBin,
    private val mapper: ObjectMapper,
    private val entities: EntityManager,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Returns without doing anything when the issue has no id. Every owned row is looked up by
     * that id.
     */
    fun bin(issue: Issue) {
        val id = issue.id ?: return
        val encoder = Base64.getEncoder()
        // The copy fixes the comment order. Attachments record their comment as an index into this
        // list, because recreate gives the comments new ids but keeps them in the same order.
        val comments = issue.comments.toList()
        val attachmentMaps = mutableListOf<Map<String, Any?>>()
        attachments.findByIssueIdOrderByUploadedAtAsc(id).forEach { held ->
            val bytes = runCatching { store.open(held.location).use { it.readBytes() } }
                .onFailure {
                    // An unreadable file is left out of the snapshot instead of failing the whole bin.
                    log.warn(
                        "Issue #{}'s attachment {} is not in the recycle bin: its file cannot be read",
                        issue.number, held.filename, it,
                    )
                }
                .getOrNull() ?: return@forEach
            // indexOfFirst gives -1 when no comment matches, and takeIf turns that into null. For
            // example, a commentId equal to the third comment's id is stored as 2, while an
            // attachment with no matching comment is stored as null.
            attachmentMaps += mapOf(
                "id" to held.id,
                "comment" to comments.indexOfFirst { it.id != null && it.id == held.commentId }.takeIf { it >= 0 },
                "filename" to held.filename,
                "contentType" to held.contentType,
                "uploadedAt" to held.uploadedAt.toString(),
                "uploadedBy" to held.uploadedBy,
                "bytes" to encoder.encodeToString(bytes),
            )
        }
        // recreate never reads "name". Labels are sorted so the same set always serialises in the
        // same order.
        val snapshot = mapOf(
            "name" to "#${issue.number} ${issue.title}",
            "number" to issue.number,
            "title" to issue.title,
            "description" to issue.description,
            "status" to issue.status,
            "type" to issue.type?.name,
            "reporter" to issue.reporter,
            "assigneeKind" to issue.assignee?.kind?.name,
            "assigneeId" to issue.assignee?.id,
            "labels" to issue.labels.sorted(),
            "createdAt" to issue.createdAt.toString(),
            "lastModifiedAt" to issue.lastModifiedAt.toString(),
            "lastModifiedBy" to issue.lastModifiedBy,
            "lastCommentAt" to issue.lastCommentAt?.toString(),
            "comments" to comments.map {
                // Comment ids are left out. Their position in this list is what attachment
                // "comment" indices point to.
                mapOf(
                    "author" to it.author,
                    "content" to it.content,
                    "createdAt" to it.createdAt.toString(),
                    "editedAt" to it.editedAt?.toString(),
                )
            },
            "attachments" to attachmentMaps,
            "links" to links.findByIssueIdOrderByAddedAtAscIdAsc(id).map {
                mapOf("url" to it.url, "title" to it.title, "addedAt" to it.addedAt.toString(), "addedBy" to it.addedBy)
            },
            "observers" to observers.findByIssueIdOrderByAddedAtAscIdAsc(id).map {
                mapOf(
                    "kind" to it.kind.name, "observerId" to it.observerId,
                    "addedAt" to it.addedAt.toString(), "addedBy" to it.addedBy,
                )
            },
            "events" to events.findByIssueIdOrderByAtAscIdAsc(id).map {
                mapOf(
                    "kind" to it.kind.name, "actor" to it.actor,
                    "was" to it.was, "became" to it.became, "at" to it.at.toString(),
                )
            },
            "relations" to relations.touching(id).map {
                // touching returns relations where this issue is on either end. "from" is true
                // when this issue is the issueId side, and "other" is always the opposite end, so
                // recreate can restore the direction.
                mapOf(
                    "from" to (it.issueId == id),
                    "other" to if (it.issueId == id) it.otherIssueId else it.issueId,
                    "kind" to it.kind.name,
                    "linkedAt" to it.linkedAt.toString(), "linkedBy" to it.linkedBy,
                )
            },
            "tasks" to entities.createQuery(
                "select t.id from Task t where t.issueId = :id", Long::class.javaObjectType,
            ).setParameter("id", id).resultList,
        )
        recycleBin.bin(issue, mapper.writeValueAsString(snapshot))
    }

    /** Keeps the original number if it is still free in the workspace, otherwise takes the next one. */
    @Transactional
    fun recreate(workspaceId: Long, snapshot: String): Issue {
        // Throws on text that is not valid JSON, before anything is saved.
        val tree = mapper.readTree(snapshot)
        val decoder = Base64.getDecoder()

        // A missing or non-numeric number reads as 0, which always takes the next free number.
        val asked = tree.path("number").asInt(0)
        // For example, if 7 is asked for but #7 exists and the highest number is 12, the new issue
        // gets 13.
        val number = if (asked > 0 && issues.findByWorkspaceIdAndNumber(workspaceId, asked) == null) {
            asked
        } else {
            issues.lastNumber(workspaceId) + 1
        }
        // A status key that is no longer in the workspace catalogue falls back to the initial
        // status.
        val status = tree.text("status")
            ?.takeIf { key -> statuses.of(workspaceId).any { it.key == key } }
            ?: statuses.initialOf(workspaceId)

        // saveAndFlush assigns the issue id and the comment ids now, and both are needed below for
        // attachments and owned rows. An assignee whose kind name matches no AssigneeKind is
        // dropped.
        val restored = issues.saveAndFlush(Issue(
            workspaceId = workspaceId,
            number = number,
            title = tree.path("title").asString(),
            description = tree.text("description"),
            status = status,
            type = tree.text("type")?.let { types.named(workspaceId, it) },
            reporter = tree.text("reporter") ?: "system",
            assignee = tree.text("assigneeKind")
                ?.let { kind -> AssigneeKind.entries.firstOrNull { it.name == kind } }
                ?.let { Assignee(it, tree.text("assigneeId")) },
            labels = tree.path("labels").values().map { it.asString() }.toMutableSet(),
            comments = tree.path("comments").values().map {
                // Non-string content becomes empty text. A missing or unparseable createdAt
                // becomes the current time, while a bad editedAt becomes null.
                IssueComment(
                    author = it.text("author") ?: "system",
                    content = it.path("content").takeIf { n -> n.isString }?.asString().orEmpty(),
                    createdAt = it.path("createdAt").takeIf { n -> n.isString }?.asString()
                        ?.let { t -> runCatching { OffsetDateTime.parse(t) }.getOrNull() }
                        ?: OffsetDateTime.now(),
                    editedAt = it.path("editedAt").takeIf { n -> n.isString }?.asString()
                        ?.let { t -> runCatching { OffsetDateTime.parse(t) }.getOrNull() },
                )
            }.toMutableList(),
            createdAt = tree.time("createdAt") ?: OffsetDateTime.now(),
            lastModifiedAt = tree.time("lastModifiedAt") ?: OffsetDateTime.now(),
            lastModifiedBy = tree.text("lastModifiedBy") ?: "system",
            lastCommentAt = tree.time("lastCommentAt"),
        ))
        val id = requireNotNull(restored.id)

        // Attachments get new ids; references to the old ones in the description and the
        // comments are rewritten to the new ones afterwards.
        val commentIds = restored.comments.toList()
        // Maps each old attachment id to its new id. The rewrite below uses it.
        val renumbered = LinkedHashMap<Long, Long>()
        tree.path("attachments").values().forEach {
            // Invalid Base64 throws here and aborts the recreate part-way through the transaction.
            val bytes = decoder.decode(it.path("bytes").asString())
            val filename = it.text("filename") ?: "attachment"
            // The comment index is resolved against the restored comments in the same order. An
            // index out of range, or a non-number, leaves commentId null.
            val attachment = IssueAttachment(
                workspaceId = workspaceId,
                issueId = id,
                commentId = it.path("comment").takeIf { n -> n.isNumber }?.asInt()
                    ?.let { index -> commentIds.getOrNull(index)?.id },
                filename = filename,
                contentType = it.path("contentType").takeIf { n -> n.isString }?.asString()
                    ?: "application/octet-stream",
                size = bytes.size.toLong(),
                location = store.put(workspaceId, filename, bytes),
                uploadedAt = it.time("uploadedAt") ?: OffsetDateTime.now(),
                uploadedBy = it.text("uploadedBy") ?: "",
            )
            // The bytes are stored first and get a new location, and the row is then saved with a
            // fresh id.
            val saved = attachments.save(attachment)
            // Only snapshots with a numeric old id record a mapping, so text links to an
            // attachment without one keep their old address.
            it.path("id").takeIf { n -> n.isNumber }?.let { old -> renumbered[old.asLong()] = requireNotNull(saved.id) }
        }
        // For example, with 41→97 recorded, "/api/issue-attachments/41" in the description becomes
        // "/api/issue-attachments/97". The second save persists the rewritten text.
        if (renumbered.isNotEmpty()) {
            restored.description = restored.description?.let { readdressed(it, renumbered) }
            restored.comments.forEach { it.content = readdressed(it.content, renumbered) }
            issues.save(restored)
        }

        // Links are restored in snapshot order, with missing dates replaced by now and a missing
        // addedBy by an empty string.
        tree.path("links").values().forEach {
            links.save(IssueLink(
                issueId = id,
                url = it.path("url").asString(),
                title = it.path("title").takeIf { n -> n.isString }?.asString(),
                addedAt = it.time("addedAt") ?: OffsetDateTime.now(),
                addedBy = it.text("addedBy") ?: "",
            ))
        }
        // An observer whose kind name is not an AssigneeKind is skipped.
        tree.path("observers").values().forEach {
            val kind = it.text("kind")?.let { value -> AssigneeKind.entries.firstOrNull { it.name == value } }
                ?: return@forEach
            observers.save(IssueObserver(
                issueId = id, kind = kind, observerId = it.path("observerId").asString(),
                addedAt = it.time("addedAt") ?: OffsetDateTime.now(), addedBy = it.text("addedBy") ?: "",
            ))
        }
        // An event with an unknown kind is skipped. A missing actor becomes "system".
        tree.path("events").values().forEach {
            val kind = it.text("kind")?.let { value -> IssueEventKind.entries.firstOrNull { it.name == value } }
                ?: return@forEach
            events.save(IssueEvent(
                issueId = id, kind = kind, actor = it.text("actor") ?: "system",
                was = it.text("was"), became = it.text("became"),
                at = it.time("at") ?: OffsetDateTime.now(),
            ))
        }
        // A relation comes back only if the other issue still exists in the same workspace
        // and the two are not already related.
        tree.path("relations").values().forEach {
            val kind = it.text("kind")?.let { value -> IssueRelationKind.entries.firstOrNull { it.name == value } }
                ?: return@forEach
            // A relation whose "other" is missing or not a number is skipped.
            val other = it.path("other").takeIf { n -> n.isNumber }?.asLong() ?: return@forEach
            val otherIssue = issues.findById(other).orElse(null) ?: return@forEach
            if (otherIssue.workspaceId != workspaceId) return@forEach
            val otherId = requireNotNull(otherIssue.id)
            if (relations.between(id, otherId) != null) return@forEach
            // A missing "from" counts as true, so this issue becomes the issueId side.
            val from = it.path("from").asBoolean(true)
            relations.save(IssueRelation(
                issueId = if (from) id else otherId,
                otherIssueId = if (from) otherId else id,
                kind = kind,
                linkedAt = it.time("linkedAt") ?: OffsetDateTime.now(),
                linkedBy = it.text("linkedBy") ?: "",
            ))
        }
        // The tasks it produced are reattached if they are currently unattached.
        // Workspace-scoped so a stale id cannot cross tenants.
        val produced = tree.path("tasks").values().filter { it.isNumber }.map { it.asLong() }
        // The bulk update runs only when at least one numeric task id was stored. Tasks already
        // attached to another issue are left alone, and the count it returns is ignored.
        if (produced.isNotEmpty()) {
            entities.createQuery(
                "update Task t set t.issueId = :issue where t.id in :ids and t.issueId is null and t.workspaceId = :workspace",
            )
                .setParameter("issue", id)
                .setParameter("ids", produced)
                .setParameter("workspace", workspaceId)
                .executeUpdate()
        }
        // Returns the saved issue with its description and comments already readdressed.
        return restored
    }

    /**
     * Replaces each matched attachment id that appears in moved, and leaves ids not in the map as
     * they are.
     */
    private fun readdressed(text: String, moved: Map<Long, Long>): String =
        ADDRESS.replace(text) { match ->
            moved[match.groupValues[1].toLong()]?.let { "/api/issue-attachments/$it" } ?: match.value
        }

    /**
     * Returns null for a missing field, a JSON null, or any non-string value.
     */
    private fun JsonNode.text(field: String): String? = path(field).takeIf { it.isString }?.asString()

    /**
     * A missing or unparseable timestamp gives null, so callers choose their own default.
     */
    private fun JsonNode.time(field: String): OffsetDateTime? =
        text(field)?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

    /**
     * Allowing at most 18 digits keeps toLong in readdressed from overflowing, because any
     * 18-digit number is below Long.MAX_VALUE.
     */
    private companion object {
        // `(?!\d)` keeps an id longer than 18 digits from matching on a prefix.
        val ADDRESS = Regex("""/api/issue-attachments/(\d{1,18})(?!\d)""")
    }
}
