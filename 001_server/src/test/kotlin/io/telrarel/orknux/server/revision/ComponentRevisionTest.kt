package io.telrarel.orknux.server.revision

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Each save of an agent or a function is a revision: listed newest first, read, compared and put back. */
class ComponentRevisionTest : ModelSpringTest() {

    /**
     * Lists one component's revisions, newest first. The kind goes into the query as an enum
     * literal, and the id goes in as a variable.
     */
    private fun revisions(kind: String, id: Any?): List<Map<*, *>> =
        @Suppress("UNCHECKED_CAST")
        (data(graphql, "query(\$c: ID!) { componentRevisions(kind: $kind, componentId: \$c) { id name savedBy previousId } }", mapOf("c" to id))
            ["componentRevisions"] as List<Map<*, *>>)

    @Test
    fun `saves of an agent are revisions, read and compared, and an earlier one is put back`() {
        val ws = workspace(graphql)
        val agent = (data(graphql, "mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM, systemPrompt: \"Helps.\"}) { id } }", mapOf("w" to ws))["createAgent"] as Map<*, *>)["id"]
        data(graphql, "mutation { updateAgent(id: $agent, input: {name: \"Helper\", description: \"First\", systemPrompt: \"Helps kindly.\"}) { id } }")
        data(graphql, "mutation { updateAgent(id: $agent, input: {name: \"Aide\", description: \"Second\"}) { id } }")

        // Creating the agent made no revision here: the two updates give exactly two, newest
        // first.
        val held = revisions("AGENT", agent)
        assertEquals(listOf("Aide", "Helper"), held.map { it["name"] })
        // Each revision points back to the one before it, and the oldest has a null previousId.
        assertEquals(listOf(held[1]["id"], null), held.map { it["previousId"] })
        // savedBy holds the signed-in caller's username, and every save here was made by ada.
        assertEquals(setOf("ada"), held.map { it["savedBy"] }.toSet())

        val changes = data(graphql, "{ componentRevisionChanges(id: ${held[0]["id"]}) { field before after } }")["componentRevisionChanges"]
        // Only fields that changed since the previous revision are listed, description before
        // name. systemPrompt is absent because the second update left it as it was.
        assertEquals(listOf(mapOf("field" to "description", "before" to "First", "after" to "Second"), mapOf("field" to "name", "before" to "Helper", "after" to "Aide")), changes)
        val content = data(graphql, "{ componentRevisionContent(id: ${held[1]["id"]}) { text language } }")["componentRevisionContent"] as Map<*, *>
        // The content is the saved agent as JSON with a space on each side of the colon, and this
        // match depends on that layout.
        assertTrue((content["text"] as String).contains("\"systemPrompt\" : \"Helps kindly.\""), content["text"] as String)

        assertEquals(true, data(graphql, "mutation { restoreComponentRevision(id: ${held[1]["id"]}) }")["restoreComponentRevision"])
        val back = data(graphql, "{ agent(id: $agent) { name description systemPrompt } }")["agent"]
        assertEquals(mapOf("name" to "Helper", "description" to "First", "systemPrompt" to "Helps kindly."), back)
        // Putting a revision back is itself a save: it adds a third revision instead of dropping
        // the newer ones.
        assertEquals(listOf("Helper", "Aide", "Helper"), revisions("AGENT", agent).map { it["name"] })
    }

    @Test
    fun `a saved function is a revision put back, a revision whose name another took is refused, and a deleted one forgotten`() {
        val ws = workspace(graphql)
        val make = "mutation(\$w: ID!, \$n: String!) { createFunction(input: {workspaceId: \$w, name: \$n, language: TYPESCRIPT, typescript: \"//\", source: \"export default function main() { return 1 }\", returnType: NUMBER}) { id } }"
        val one = (data(graphql, make, mapOf("w" to ws, "n" to "one"))["createFunction"] as Map<*, *>)["id"]
        data(graphql, "mutation { updateFunction(id: $one, input: {source: \"export default function main() { return 2 }\"}) { id } }")
        data(graphql, "mutation { updateFunction(id: $one, input: {name: \"uno\", source: \"export default function main() { return 3 }\"}) { id } }")
        val held = revisions("FUNCTION", one)
        assertEquals(listOf("uno", "one"), held.map { it["name"] })

        // A second function now holds the name "one", which the older revision also carries.
        data(graphql, make, mapOf("w" to ws, "n" to "one"))
        // Putting that revision back would clash with the taken name, so it is refused with
        // exactly one error. The newest revision, named "uno", can still be put back.
        assertEquals(1, ModelTestSupport.graphql(graphql, "mutation { restoreComponentRevision(id: ${held[1]["id"]}) }").errors.size)
        data(graphql, "mutation { restoreComponentRevision(id: ${held[0]["id"]}) }")
        val run = data(graphql, "mutation(\$in: RunFunctionInput!) { runFunction(input: \$in) { returned } }",
            mapOf("in" to mapOf("workspaceId" to ws, "functionId" to one, "arguments" to emptyList<Any>())))
        // The restored source returns 3, and the run reports the value as the string "3".
        assertEquals("3", (run["runFunction"] as Map<*, *>)["returned"])

        data(graphql, "mutation { deleteFunction(id: $one) }")
        // Deleting the function also takes its revisions with it.
        assertEquals(emptyList(), revisions("FUNCTION", one))
    }

    @Test
    fun `a revision shows an agent's sub-agents and a document's catalog by name`() {
        val ws = workspace(graphql)
        val make = "mutation(\$w: ID!, \$n: String!) { createAgent(input: {workspaceId: \$w, name: \$n, type: LLM, systemPrompt: \"Helps.\"}) { id } }"
        val sub = (data(graphql, make, mapOf("w" to ws, "n" to "Scout"))["createAgent"] as Map<*, *>)["id"]
        val lead = (data(graphql, make, mapOf("w" to ws, "n" to "Lead"))["createAgent"] as Map<*, *>)["id"]
        data(graphql, "mutation { updateAgent(id: $lead, input: {name: \"Lead\", agentIds: [$sub]}) { id } }")
        val agent = data(graphql, "{ componentRevisionContent(id: ${revisions("AGENT", lead)[0]["id"]}) { text } }")["componentRevisionContent"] as Map<*, *>
        // A sub-agent is shown in the revision as its name followed by its id, as in "Scout
        // (#12)".
        assertTrue((agent["text"] as String).contains("\"Scout (#$sub)\""), agent["text"] as String)

        val letters = (data(graphql, "mutation(\$w: ID!) { createDocumentCatalog(workspaceId: \$w, name: \"Letters\") { id } }", mapOf("w" to ws))["createDocumentCatalog"] as Map<*, *>)["id"]
        val document = (data(graphql, "mutation(\$w: ID!, \$c: ID) { createDocument(workspaceId: \$w, catalogId: \$c, name: \"Offer\") { id } }", mapOf("w" to ws, "c" to letters))["createDocument"] as Map<*, *>)["id"]
        // The empty document body is escaped twice, once for the Kotlin string and once for the
        // GraphQL string literal.
        data(graphql, "mutation(\$d: ID!) { saveDocument(id: \$d, content: \"{\\\"type\\\":\\\"doc\\\",\\\"content\\\":[]}\") { id } }", mapOf("d" to document))
        val saved = data(graphql, "{ componentRevisionContent(id: ${revisions("DOCUMENT", document)[0]["id"]}) { text } }")["componentRevisionContent"] as Map<*, *>
        // The document's catalog appears the same way, as in "Letters (#7)".
        assertTrue((saved["text"] as String).contains("\"Letters (#$letters)\""), saved["text"] as String)
    }
}
