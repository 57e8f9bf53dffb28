package io.telrarel.orknux.server.memory

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import kotlin.test.Test
import kotlin.test.assertEquals

/** Memory catalogs and the memories in them, made, changed and removed. */
class MemoryAPITest : ModelSpringTest() {

    @Test
    fun `catalogs and memories are made, changed and removed`() {
        val ws = workspace(graphql)
        // Ids are read from the raw answer maps and passed back as variables as they came.
        val catalog = (data(graphql, "mutation(\$w: ID!) { createMemoryCatalog(workspaceId: \$w, name: \"Team\") { id } }", mapOf("w" to ws))["createMemoryCatalog"] as Map<*, *>)["id"]
        val memory = (data(graphql, "mutation(\$w: ID!, \$c: ID!) { createMemory(workspaceId: \$w, input: {title: \"Standup\", content: \"At nine\", catalogId: \$c}) { id } }",
            mapOf("w" to ws, "c" to catalog))["createMemory"] as Map<*, *>)["id"]
        // The update sends the title again unchanged, alongside the new content.
        data(graphql, "mutation(\$id: ID!) { updateMemory(id: \$id, input: {title: \"Standup\", content: \"At ten\"}) { id } }", mapOf("id" to memory))
        data(graphql, "mutation(\$id: ID!) { renameMemoryCatalog(id: \$id, name: \"Crew\") { id } }", mapOf("id" to catalog))

        val read = "query(\$w: ID!, \$c: ID!) { memoryCatalogs(workspaceId: \$w) { name memoryCount } memories(catalogId: \$c) { title content } }"
        // memoryCount counts the catalog's memories: 1 here, 0 after the delete.
        assertEquals(mapOf("memoryCatalogs" to listOf(mapOf("name" to "Crew", "memoryCount" to 1)), "memories" to listOf(mapOf("title" to "Standup", "content" to "At ten"))),
            data(graphql, read, mapOf("w" to ws, "c" to catalog)))

        data(graphql, "mutation(\$id: ID!) { deleteMemory(id: \$id) }", mapOf("id" to memory))
        assertEquals(listOf(mapOf("name" to "Crew", "memoryCount" to 0)), data(graphql, read, mapOf("w" to ws, "c" to catalog))["memoryCatalogs"])
        data(graphql, "mutation(\$id: ID!) { deleteMemoryCatalog(id: \$id) }", mapOf("id" to catalog))
        assertEquals(emptyList<Any>(), data(graphql, "query(\$w: ID!) { memoryCatalogs(workspaceId: \$w) { id } }", mapOf("w" to ws))["memoryCatalogs"])
    }
}
