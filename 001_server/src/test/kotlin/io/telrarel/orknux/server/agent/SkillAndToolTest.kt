package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import kotlin.test.Test
import kotlin.test.assertEquals

/** Skills filed in a catalog and listed as the shell lists them; a workspace's own tool made, changed and removed. */
class SkillAndToolTest : ModelSpringTest() {

    @Test
    fun `a skill is filed in a catalog, listed as the shell lists it and changed`() {
        val ws = workspace(graphql)
        val catalog = (data(graphql, "mutation(\$w: ID!) { createSkillCatalog(workspaceId: \$w, name: \"Howtos\") { id } }", mapOf("w" to ws))["createSkillCatalog"] as Map<*, *>)["id"]
        val skill = data(graphql, "mutation(\$in: CreateSkillInput!) { createSkill(input: \$in) { id key } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Write Release Notes", "description" to "When a release goes out", "content" to NOTES, "catalogId" to catalog)))["createSkill"] as Map<*, *>
        assertEquals("write-release-notes", skill["key"])

        // The shell's own queries.
        val catalogs = data(graphql, "query SkillCatalogs(\$workspaceId: ID!) { skillCatalogs(workspaceId: \$workspaceId) { id name } }", mapOf("workspaceId" to ws))
        assertEquals(listOf(mapOf("id" to catalog, "name" to "Howtos")), catalogs["skillCatalogs"])
        val listed = data(graphql, "query WorkspaceSkills(\$workspaceId: ID!, \$page: Int!, \$size: Int!) { workspaceSkills(workspaceId: \$workspaceId, page: \$page, size: \$size) { content { key name description enabled catalogId } } }",
            mapOf("workspaceId" to ws, "page" to 0, "size" to 200))
        assertEquals(listOf(mapOf("key" to "write-release-notes", "name" to "Write Release Notes", "description" to "When a release goes out", "enabled" to true, "catalogId" to catalog)),
            (listed["workspaceSkills"] as Map<*, *>)["content"])

        val changed = data(graphql, "mutation(\$id: ID!, \$c: String!) { updateSkill(id: \$id, input: {key: \"notes\", content: \$c}) { key content } }", mapOf("id" to skill["id"], "c" to "$NOTES!"))
        assertEquals(mapOf("key" to "notes", "content" to "$NOTES!"), changed["updateSkill"])
    }

    @Test
    fun `a skill filed with no catalog where the workspace has none goes in a first catalog made for it`() {
        val ws = workspace(graphql)
        val skill = data(graphql, "mutation(\$in: CreateSkillInput!) { createSkill(input: \$in) { catalogId } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Tidy Up")))["createSkill"] as Map<*, *>
        assertEquals(listOf(mapOf("id" to skill["catalogId"])), data(graphql, "query(\$w: ID!) { skillCatalogs(workspaceId: \$w) { id } }", mapOf("w" to ws))["skillCatalogs"])
    }

    @Test
    fun `a tool is made, changed and removed`() {
        val ws = workspace(graphql)
        val made = data(graphql, "mutation(\$in: CreateToolInput!) { createTool(input: \$in) { id signature params { name type } } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "greet", "description" to "Greets someone", "language" to "PYTHON",
                "source" to "def main(who):\n    return 'Hello ' + who", "params" to listOf(mapOf("name" to "who", "type" to "STRING")))))["createTool"] as Map<*, *>
        assertEquals("greet(who: string)", made["signature"])

        val changed = data(graphql, "mutation(\$id: ID!) { updateTool(id: \$id, input: {name: \"welcome\", source: \"def main(who, times):\\n    return 'Hello ' * times + who\", params: [{name: \"who\", type: STRING}, {name: \"times\", type: NUMBER}]}) { name signature } }", mapOf("id" to made["id"]))
        assertEquals(mapOf("name" to "welcome", "signature" to "welcome(who: string, times: number)"), changed["updateTool"])

        assertEquals(true, data(graphql, "mutation(\$id: ID!) { deleteTool(id: \$id) }", mapOf("id" to made["id"]))["deleteTool"])
        assertEquals(emptyList<Any>(), data(graphql, "query(\$w: ID!) { workspaceTools(workspaceId: \$w) { id } }", mapOf("w" to ws))["workspaceTools"])
    }

    @Test
    fun `code taking other arguments than it is handed or not parsing, a skill without its header, another workspace's connection and function are refused`() {
        val ws = workspace(graphql)
        fun tool(source: String) = refusal(graphql, "mutation(\$in: CreateToolInput!) { createTool(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws,
            "name" to "greet", "language" to "PYTHON", "source" to source, "params" to listOf(mapOf("name" to "who", "type" to "STRING")))))
        assertEquals("ToolSignatureMismatch", tool("def main(who, times):\n    return who"))
        assertEquals("ToolSourceInvalid", tool("def main(who:\n    return who"))
        assertEquals("FunctionSignatureMismatch", refusal(graphql, "mutation(\$in: CreateFunctionInput!) { createFunction(input: \$in) { id } }", mapOf("in" to mapOf(
            "workspaceId" to ws, "name" to "add", "language" to "TYPESCRIPT", "typescript" to "//", "source" to "export default function main(a) { return a }",
            "params" to listOf(mapOf("name" to "a", "type" to "NUMBER"), mapOf("name" to "b", "type" to "NUMBER"))))))
        data(graphql, "mutation(\$w: ID!) { createSkillCatalog(workspaceId: \$w, name: \"Howtos\") { id } }", mapOf("w" to ws))
        assertEquals("SkillContentInvalid", refusal(graphql, "mutation(\$in: CreateSkillInput!) { createSkill(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Notes", "content" to "# Notes"))))

        val other = (data(graphql, "mutation(\$w: ID!) { createFunction(input: {workspaceId: \$w, name: \"one\", language: TYPESCRIPT, typescript: \"//\", source: \"export default function main() { return 1 }\", returnType: NUMBER}) { id } }",
            mapOf("w" to workspace(graphql)))["createFunction"] as Map<*, *>)["id"]
        fun importing(id: Any?) = refusal(graphql, "mutation(\$in: CreateToolInput!) { createTool(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to "counts",
            "typescript" to "//", "source" to "export default function main() { return 1 }", "imports" to listOf(mapOf("functionId" to id, "name" to "one")))))
        assertEquals(listOf("ImportNotFound", "ImportNotFound"), listOf(importing(other), importing(987654321)))

        val agent = (data(graphql, "mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM, systemPrompt: \"Helps.\"}) { id } }", mapOf("w" to ws))["createAgent"] as Map<*, *>)["id"]
        assertEquals("AgentConnectionUnusable", refusal(graphql, "mutation(\$id: ID!, \$c: [ID!]) { updateAgent(id: \$id, input: {name: \"Helper\", connectionIds: \$c}) { id } }",
            mapOf("id" to agent, "c" to listOf(987654321))))
    }

    private companion object {
        const val NOTES = "---\nname: Write Release Notes\ndescription: When a release goes out\n---\n# Notes"
    }
}
