package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.mock.web.MockMultipartFile
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

/** An issue made with a type, commented on, given a file, related, observed and moved on, each step in its events. */
class IssueAPITest : ModelSpringTest() {

    @Autowired lateinit var issues: IssueAPI
    @Autowired lateinit var files: IssueAttachmentAPI

    /**
     * extra is merged into the input after title, so a key in extra named title would replace it.
     */
    private fun create(ws: Long, title: String, extra: Map<String, Any?> = emptyMap()): Map<*, *> =
        data(graphql, "mutation(\$w: ID!, \$in: IssueInput!) { createIssue(workspaceId: \$w, input: \$in) { id number status type { name } } }",
            mapOf("w" to ws, "in" to mapOf("title" to title) + extra))["createIssue"] as Map<*, *>

    @Test
    fun `an issue is made, commented on, given a file, related, observed and moved on, and its events tell each change`() {
        val ws = workspace(graphql)
        val bug = data(graphql, "mutation(\$w: ID!) { createIssueType(workspaceId: \$w, name: \"Bug\") { id } }", mapOf("w" to ws))["createIssueType"] as Map<*, *>
        val first = create(ws, "Crashes on start", mapOf("typeId" to bug["id"]))
        // Numbers start at 1 per workspace, and an issue created without a status starts as OPEN.
        assertEquals(mapOf("id" to first["id"], "number" to 1, "status" to "OPEN", "type" to mapOf("name" to "Bug")), first)
        // A lowercase status is accepted and comes back upper-cased.
        val second = create(ws, "Slow start", mapOf("status" to "in_progress"))
        assertEquals(2, second["number"])
        assertEquals("IN_PROGRESS", second["status"])

        // GraphQL returns ids as strings.
        val id = (first["id"] as String).toLong()
        data(graphql, "mutation(\$i: ID!) { commentOnIssue(issueId: \$i, content: \"Seen on Linux\") { id } }", mapOf("i" to id))
        // The upload goes through IssueAttachmentAPI directly, not through GraphQL. The file is
        // served by id under /api/issue-attachments.
        val kept = files.upload(id, MockMultipartFile("file", "trace.txt", "text/plain", "boom".toByteArray()), null)
        assertEquals("/api/issue-attachments/${kept.id}", kept.url)
        data(graphql, "mutation(\$i: ID!, \$o: ID!) { relateIssues(issueId: \$i, otherIssueId: \$o, kind: BLOCKS) { id } }", mapOf("i" to id, "o" to second["id"]))
        data(graphql, "mutation(\$i: ID!) { observeIssue(issueId: \$i) { id } }", mapOf("i" to id))
        val moved = data(graphql, "mutation(\$i: ID!) { updateIssue(id: \$i, input: {status: \"DONE\"}) { status comments { content } attachments { filename } related { kind outgoing number } observers { observerId } } }",
            mapOf("i" to id))["updateIssue"] as Map<*, *>
        assertEquals(mapOf(
            "status" to "DONE",
            "comments" to listOf(mapOf("content" to "Seen on Linux")),
            "attachments" to listOf(mapOf("filename" to "trace.txt")),
            "related" to listOf(mapOf("kind" to "BLOCKS", "outgoing" to true, "number" to 2)),
            "observers" to listOf(mapOf("observerId" to "ada")),
        ), moved)

        val events = data(graphql, "query(\$i: ID!) { issueEvents(issueId: \$i) { kind actor was became } }", mapOf("i" to id))["issueEvents"] as List<*>
        // One event per step, in the order the steps were taken.
        assertEquals(listOf("CREATED", "COMMENTED", "ATTACHED", "RELATED", "OBSERVED", "STATUS"), events.map { (it as Map<*, *>)["kind"] })
        assertEquals(mapOf("kind" to "STATUS", "actor" to "ada", "was" to "OPEN", "became" to "DONE"), events.last())
        // The search has spaces around it and is lower case, yet matches "Crashes on start"
        // together with the type filter.
        val filtered = data(graphql, "query(\$w: ID!, \$t: ID) { workspaceIssues(workspaceId: \$w, typeId: \$t, search: \" crash \") { number } }",
            mapOf("w" to ws, "t" to bug["id"]))["workspaceIssues"]
        assertEquals(listOf(mapOf("number" to 1)), filtered)

        data(graphql, "mutation(\$i: ID!) { addIssueLink(issueId: \$i, url: \"https://example.org/crash\") { id } }", mapOf("i" to id))
        data(graphql, "mutation(\$i: ID!) { deleteIssue(id: \$i) }", mapOf("i" to id))
        // A deleted issue becomes a single recycle-bin entry, named by its number and title.
        val entry = ((data(graphql, "query(\$w: ID!) { recycleBin(workspaceId: \$w) { content { id kind name } } }", mapOf("w" to ws))["recycleBin"] as Map<*, *>)["content"] as List<*>).single() as Map<*, *>
        assertEquals("ISSUE #1 Crashes on start", "${entry["kind"]} ${entry["name"]}")
        data(graphql, "mutation(\$e: ID!) { restoreRecycleBinEntry(id: \$e) }", mapOf("e" to entry["id"]))
        // Restoring brings back comments, attachments, links and relations with the issue.
        val back = data(graphql, "query(\$w: ID!) { workspaceIssues(workspaceId: \$w, search: \"crash\") { number comments { content } attachments { filename size } links { url } related { kind outgoing number } } }",
            mapOf("w" to ws))["workspaceIssues"]
        assertEquals(listOf(mapOf(
            "number" to 1,
            "comments" to listOf(mapOf("content" to "Seen on Linux")),
            "attachments" to listOf(mapOf("filename" to "trace.txt", "size" to 4.0)),
            "links" to listOf(mapOf("url" to "https://example.org/crash")),
            "related" to listOf(mapOf("kind" to "BLOCKS", "outgoing" to true, "number" to 2)),
        )), back)
    }

    @Test
    fun `someone else's comment is not theirs to change, an unknown status and a blank comment are refused`() {
        val ws = workspace(graphql)
        val id = (create(ws, "Typo")["id"] as String).toLong()
        val comment = issues.commentOnIssue(id, "Page 3")
        // Edited content is trimmed.
        assertEquals("Page 4", issues.editIssueComment(comment.id, " Page 4 ").content)
        // Another administrator, yet the comment still belongs to ada, so brian's changes are
        // refused.
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken("brian", null, listOf(SimpleGrantedAuthority("ROLE_ADMINS")))
        assertThrows<IssueCommentNotYoursException> { issues.editIssueComment(comment.id, "Mine now") }
        assertThrows<IssueCommentNotYoursException> { issues.deleteIssueComment(comment.id) }
        assertThrows<IssueStatusUnknownException> { issues.updateIssue(id, IssueInput(status = "WONTFIX")) }
        assertThrows<IssueCommentEmptyException> { issues.commentOnIssue(id, "  ") }
        // The refused attempts left the one edited comment as it was.
        assertEquals(listOf("Page 4"), issues.issue(id).comments.map { it.content })
    }

    @Test
    fun `a board's statuses are added, changed, reordered and removed within the ten refusals, and counted with the labels`() {
        val ws = workspace(graphql)
        val add = "mutation(\$w: ID!, \$k: String!, \$l: String!, \$c: String) { addIssueStatus(workspaceId: \$w, key: \$k, label: \$l, color: \$c) { id key position } }"
        val review = data(graphql, add, mapOf("w" to ws, "k" to "review", "l" to "In review", "c" to "#8b5cf6"))["addIssueStatus"] as Map<*, *>
        // The default board holds OPEN, IN_PROGRESS and DONE at positions 0 to 2, so the new
        // status lands at 3 with its key upper-cased.
        assertEquals(listOf("REVIEW", 3), listOf(review["key"], review["position"]))
        assertEquals("IssueStatusKeyInvalid", refusal(graphql, add, mapOf("w" to ws, "k" to "won't", "l" to "No")))
        // Keys are compared after upper-casing, so "Review" collides with REVIEW.
        assertEquals("IssueStatusKeyTaken", refusal(graphql, add, mapOf("w" to ws, "k" to "Review", "l" to "Again")))
        assertEquals("IssueStatusLabelInvalid", refusal(graphql, add, mapOf("w" to ws, "k" to "X", "l" to " ")))
        assertEquals("IssueStatusColorInvalid", refusal(graphql, add, mapOf("w" to ws, "k" to "X", "l" to "X", "c" to "url(x)")))

        val board = issues.issueStatuses(ws).associate { it.key to it.id!! }
        val update = "mutation(\$id: ID!, \$i: Boolean, \$c: Boolean) { updateIssueStatus(id: \$id, initial: \$i, closed: \$c) { key initial closed } }"
        // The initial status cannot also be closed.
        assertEquals("IssueStatusInitialClosed", refusal(graphql, update, mapOf("id" to board["OPEN"], "c" to true)))
        // DONE is the only closed status, so it cannot stop being closed.
        assertEquals("IssueStatusLastClosed", refusal(graphql, update, mapOf("id" to board["DONE"], "c" to false)))
        assertEquals("IssueStatusNotFound", refusal(graphql, update, mapOf("id" to 999999)))
        // Making REVIEW initial means new issues start there, as the next line expects.
        data(graphql, update, mapOf("id" to board["REVIEW"], "i" to true))
        assertEquals("REVIEW", create(ws, "Check the copy", mapOf("labels" to listOf("copy", "web")))["status"])
        create(ws, "Check the logo", mapOf("labels" to listOf("web")))

        val remove = "mutation(\$id: ID!) { removeIssueStatus(id: \$id) }"
        // The initial status cannot be removed.
        assertEquals("IssueStatusInitial", refusal(graphql, remove, mapOf("id" to board["REVIEW"])))
        assertEquals("IssueStatusLastClosed", refusal(graphql, remove, mapOf("id" to board["DONE"])))
        // OPEN becomes initial again, so REVIEW is refused only because two issues sit in it.
        data(graphql, update, mapOf("id" to board["OPEN"], "i" to true))
        assertEquals("IssueStatusInUse", refusal(graphql, remove, mapOf("id" to board["REVIEW"])))
        val reorder = "mutation(\$w: ID!, \$ids: [ID!]!) { reorderIssueStatuses(workspaceId: \$w, ids: \$ids) { key } }"
        // A reorder must list every status of the board; one id alone is refused.
        assertEquals("IssueStatusReorder", refusal(graphql, reorder, mapOf("w" to ws, "ids" to listOf(board["OPEN"]))))
        val order = listOf("REVIEW", "OPEN", "IN_PROGRESS", "DONE")
        assertEquals(order.map { mapOf("key" to it) }, data(graphql, reorder, mapOf("w" to ws, "ids" to order.map { board[it] }))["reorderIssueStatuses"])
        // IN_PROGRESS holds no issues, so it can be removed.
        assertEquals(true, data(graphql, remove, mapOf("id" to board["IN_PROGRESS"]))["removeIssueStatus"])

        val counts = data(graphql, "query(\$w: ID!) { issueStatusCounts(workspaceId: \$w) { status issues } issueLabelCounts(workspaceId: \$w) { label issues } }", mapOf("w" to ws))
        // Counts follow the board's order and include statuses with no issues.
        assertEquals(listOf(mapOf("status" to "REVIEW", "issues" to 2), mapOf("status" to "OPEN", "issues" to 0), mapOf("status" to "DONE", "issues" to 0)), counts["issueStatusCounts"])
        assertEquals(listOf(mapOf("label" to "copy", "issues" to 1), mapOf("label" to "web", "issues" to 2)), counts["issueLabelCounts"])
    }

    @Test
    fun `an unknown status or type and a wrong, missing or someone else's link answer their own codes`() {
        val ws = workspace(graphql)
        val id = create(ws, "Links")["id"]
        val update = "mutation(\$i: ID!, \$in: IssueInput!) { updateIssue(id: \$i, input: \$in) { id } }"
        assertEquals("IssueStatusUnknown", refusal(graphql, update, mapOf("i" to id, "in" to mapOf("status" to "WONTFIX"))))
        assertEquals("IssueTypeNotFound", refusal(graphql, update, mapOf("i" to id, "in" to mapOf("typeId" to 999))))
        val add = "mutation(\$i: ID!, \$u: String!) { addIssueLink(issueId: \$i, url: \$u) { links { id } } }"
        // A non-http(s) URL is refused; the https one below is accepted.
        assertEquals("IssueLinkInvalid", refusal(graphql, add, mapOf("i" to id, "u" to "ftp://files.example/a")))
        val link = ((data(graphql, add, mapOf("i" to id, "u" to "https://example.com/a"))["addIssueLink"] as Map<*, *>)["links"] as List<*>).single() as Map<*, *>
        val remove = "mutation(\$l: ID!) { removeIssueLink(id: \$l) }"
        assertEquals("IssueLinkNotFound", refusal(graphql, remove, mapOf("l" to 999999)))
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken("brian", null, listOf(SimpleGrantedAuthority("ROLE_ADMINS")))
        // Only the one who added a link may remove it, even among administrators.
        assertEquals("IssueLinkNotYours", refusal(graphql, remove, mapOf("l" to link["id"])))
    }
}
