package io.telrarel.orknux.server.library

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import kotlin.test.Test
import kotlin.test.assertEquals

/** A library made from an npm package and what it depends on, imported by a function that runs; a library in use stays. */
class ScriptLibraryTest : ModelSpringTest() {

    /**
     * The package is fetched from npm, bundled with what it depends on, and bound into a function
     * under the key isOdd.
     */
    @Test
    fun `a library from npm is imported by a function that runs`() {
        val ws = workspace(graphql)
        val library = data(graphql, "mutation(\$w: ID!) { addScriptLibrary(workspaceId: \$w, packageName: \"is-odd\", version: \"3.0.1\", key: \"isOdd\") { id key registry { version } bundledFrom { name } } }",
            mapOf("w" to ws))["addScriptLibrary"] as Map<*, *>
        // The registry entry records exactly the version that was asked for.
        assertEquals(mapOf("version" to "3.0.1"), library["registry"])
        // The bundle lists the asked package first, then the one it depends on.
        assertEquals(listOf("is-odd", "is-number"), (library["bundledFrom"] as List<*>).map { (it as Map<*, *>)["name"] })

        // Each library entry binds a library id to the name the source calls, here isOdd.
        val function = (data(graphql, "mutation(\$in: CreateFunctionInput!) { createFunction(input: \$in) { id libraries { name } } }", mapOf("in" to mapOf(
            "workspaceId" to ws, "name" to "odd", "language" to "TYPESCRIPT", "typescript" to "//", "returnType" to "NUMBER",
            "source" to "export default function main(n) { return isOdd(n) ? 1 : 0 }", "params" to listOf(mapOf("name" to "n", "type" to "NUMBER")),
            "libraries" to listOf(mapOf("libraryId" to library["id"], "name" to "isOdd")),
        )))["createFunction"] as Map<*, *>)
        val run = "mutation(\$in: RunFunctionInput!) { runFunction(input: \$in) { ok returned error } }"
        // Each argument is JSON text, so "7" arrives as the number 7.
        fun call(n: String) = data(graphql, run, mapOf("in" to mapOf("workspaceId" to ws, "functionId" to function["id"], "arguments" to listOf(mapOf("name" to "n", "json" to n)))))["runFunction"]
        assertEquals(mapOf("ok" to true, "returned" to "1", "error" to null), call("7"))
        assertEquals(mapOf("ok" to true, "returned" to "0", "error" to null), call("8"))

        // A library that a function still imports can't be deleted.
        assertEquals("ScriptLibraryUnavailable", refusal(graphql, "mutation { deleteScriptLibrary(id: ${library["id"]}) }"))
        // A second library under the key isOdd in the same workspace is refused.
        assertEquals("ScriptLibraryUnavailable", refusal(graphql, "mutation(\$w: ID!) { addScriptLibrary(workspaceId: \$w, packageName: \"is-odd\", key: \"isOdd\") { id } }", mapOf("w" to ws)))
        // A version the package never had is refused, not replaced by its latest.
        assertEquals("ScriptLibraryUnavailable", refusal(graphql, "mutation(\$w: ID!) { addScriptLibrary(workspaceId: \$w, packageName: \"is-odd\", version: \"99.0.0\", key: \"isOddLater\") { id } }", mapOf("w" to ws)))
    }
}
