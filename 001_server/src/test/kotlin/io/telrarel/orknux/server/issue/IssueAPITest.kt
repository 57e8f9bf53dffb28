package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.data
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

    private fun create(ws: Long, title: String, extra: Map<String, Any?> = emptyMap()): Map<*, *> =
        data(graphql, "mutation(\$w: ID!, \$in: IssueInput!) { createIssue(workspaceId: \$w, input: \$in) { id number status type { name } } }",
            mapOf("w" to ws, "in" to mapOf("title" to title) + extra))["createIssue"] as Map<*, *>

    @Test
    fun `an issue is made, commented on, given a file, related, observed and moved on, and its events tell each change`() {
        val ws = workspace(graphql)
        val bug = data(graphql, "mutation(\$w: ID!) { createIssueType(workspaceId: \$w, name: \"Bug\") { id } }", mapOf("w" to ws))["createIssueType"] as Map<*, *>
        val first = create(ws, "Crashes on start", mapOf("typeId" to bug["id"]))
        assertEquals(mapOf("id" to first["id"], "number" to 1, "status" to "OPEN", "type" to mapOf("name" to "Bug")), first)
        val second = create(ws, "Slow start", mapOf("status" to "in_progress"))
        assertEquals(2, second["number"])
        assertEquals("IN_PROGRESS", second["status"])

        val id = (first["id"] as String).toLong()
        data(graphql, "mutation(\$i: ID!) { commentOnIssue(issueId: \$i, content: \"Seen on Linux\") { id } }", mapOf("i" to id))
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
        assertEquals(listOf("CREATED", "COMMENTED", "ATTACHED", "RELATED", "OBSERVED", "STATUS"), events.map { (it as Map<*, *>)["kind"] })
        assertEquals(mapOf("kind" to "STATUS", "actor" to "ada", "was" to "OPEN", "became" to "DONE"), events.last())
        val filtered = data(graphql, "query(\$w: ID!, \$t: ID) { workspaceIssues(workspaceId: \$w, typeId: \$t, search: \" crash \") { number } }",
            mapOf("w" to ws, "t" to bug["id"]))["workspaceIssues"]
        assertEquals(listOf(mapOf("number" to 1)), filtered)

        data(graphql, "mutation(\$i: ID!) { addIssueLink(issueId: \$i, url: \"https://example.org/crash\") { id } }", mapOf("i" to id))
        data(graphql, "mutation(\$i: ID!) { deleteIssue(id: \$i) }", mapOf("i" to id))
        val entry = ((data(graphql, "query(\$w: ID!) { recycleBin(workspaceId: \$w) { content { id kind name } } }", mapOf("w" to ws))["recycleBin"] as Map<*, *>)["content"] as List<*>).single() as Map<*, *>
        assertEquals("ISSUE #1 Crashes on start", "${entry["kind"]} ${entry["name"]}")
        data(graphql, "mutation(\$e: ID!) { restoreRecycleBinEntry(id: \$e) }", mapOf("e" to entry["id"]))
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
        assertEquals("Page 4", issues.editIssueComment(comment.id, " Page 4 ").content)
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken("brian", null, listOf(SimpleGrantedAuthority("ROLE_ADMINS")))
        assertThrows<IssueCommentNotYoursException> { issues.editIssueComment(comment.id, "Mine now") }
        assertThrows<IssueCommentNotYoursException> { issues.deleteIssueComment(comment.id) }
        assertThrows<IssueStatusUnknownException> { issues.updateIssue(id, IssueInput(status = "WONTFIX")) }
        assertThrows<IssueCommentEmptyException> { issues.commentOnIssue(id, "  ") }
        assertEquals(listOf("Page 4"), issues.issue(id).comments.map { it.content })
    }
}
