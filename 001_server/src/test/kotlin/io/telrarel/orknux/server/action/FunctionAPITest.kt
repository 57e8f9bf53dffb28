package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.chatModel
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import java.sql.DriverManager
import java.sql.SQLException
import javax.sql.DataSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.assertThrows
import org.sqlite.SQLiteConnection
import org.springframework.beans.factory.annotation.Autowired

/** Functions written in TypeScript and Python, checked, run, imported and removed; actions made and listed; the function chat; a busy database. */
class FunctionAPITest : ModelSpringTest() {

    @Autowired lateinit var functions: FunctionAPI
    @Autowired lateinit var actions: ActionAPI
    @Autowired lateinit var stored: WorkflowFunctionRepository

    /**
     * Every function is created in the workspace given as [ws].
     */
    private fun create(ws: Long, input: Map<String, Any?>): Map<*, *> =
        data(graphql, "mutation(\$in: CreateFunctionInput!) { createFunction(input: \$in) { id name signature } }",
            mapOf("in" to input + ("workspaceId" to ws)))["createFunction"] as Map<*, *>

    /**
     * The "typescript" field holds only a marker; the JavaScript in "source" is what runs.
     */
    private fun typescript(ws: Long, name: String, js: String, params: List<Map<String, String>> = emptyList(), imports: List<Map<String, Any?>> = emptyList()) =
        create(ws, mapOf("name" to name, "language" to "TYPESCRIPT", "typescript" to "// $name", "source" to js, "returnType" to "NUMBER",
            "params" to params, "imports" to imports))

    /**
     * Each argument is passed as JSON text.
     */
    private fun run(ws: Long, id: Any?, arguments: Map<String, String>): Map<*, *> =
        data(graphql, "mutation(\$in: RunFunctionInput!) { runFunction(input: \$in) { ok returned error settled } }",
            mapOf("in" to mapOf("workspaceId" to ws, "functionId" to id, "arguments" to arguments.map { mapOf("name" to it.key, "json" to it.value) })))["runFunction"] as Map<*, *>

    @Test
    fun `a TypeScript and a Python function are made, checked and run with their arguments`() {
        val ws = workspace(graphql)
        val ts = typescript(ws, "add", "export default function main(a, b) { return a + b }",
            listOf(mapOf("name" to "a", "type" to "NUMBER"), mapOf("name" to "b", "type" to "NUMBER")))
        // The signature is built from the params and the return type.
        assertEquals("add(a: number, b: number): number", ts["signature"])
        // "2" and "3" are read as JSON numbers, so the sum is 5, not "23".
        assertEquals(mapOf("ok" to true, "returned" to "5", "error" to null, "settled" to true), run(ws, ts["id"], mapOf("a" to "2", "b" to "3")))

        val py = create(ws, mapOf("name" to "shout", "language" to "PYTHON", "returnType" to "MAP",
            "source" to "import json\ndef main(words):\n    return {'said': ' '.join(words).upper(), 'count': len(words)}",
            "params" to listOf(mapOf("name" to "words", "type" to "ARRAY"))))
        // The returned dict comes back as JSON text with ", " and ": " separators.
        assertEquals("""{"said": "HI THERE", "count": 2}""", run(ws, py["id"], mapOf("words" to """["hi","there"]"""))["returned"])

        val checked = data(graphql, "{ validateFunction(source: \"def main(:\\n  pass\", language: PYTHON) { valid line column message } }")["validateFunction"] as Map<*, *>
        assertEquals(false, checked["valid"])
        assertEquals(1, checked["line"])
        val refused = assertThrows<FunctionSourceInvalidException> {
            functions.createFunction(CreateFunctionInput(ws, "broken", language = CodeLanguage.TYPESCRIPT, typescript = "x", source = "export default function main() {\n  return 1 +;\n}"))
        }
        assertTrue(refused.reason.startsWith("Line 2"), refused.reason)
    }

    @Test
    fun `a function that throws or runs past its time fails`() {
        val ws = workspace(graphql)
        val throws = typescript(ws, "fails", "export default function main() { throw new Error('no such order') }")
        val thrown = run(ws, throws["id"], emptyMap())
        assertEquals(false, thrown["ok"])
        assertTrue((thrown["error"] as String).contains("no such order"), thrown["error"] as String)

        val spins = create(ws, mapOf("name" to "spins", "language" to "PYTHON", "source" to "def main():\n    while True:\n        pass"))
        val function = functions.function((spins["id"] as String).toLong())
        // A new function has no timeout of its own until one is set.
        assertEquals(null, function.timeoutSeconds)
        // The timeout is set on the stored row so that the endless loop is stopped after one
        // second.
        stored.save(stored.findById(function.id).get().apply { timeoutSeconds = 1 })
        val stopped = run(ws, spins["id"], emptyMap())
        assertEquals(false, stopped["ok"])
        // A run stopped past its time is reported as not settled.
        assertEquals(false, stopped["settled"])
        assertTrue((stopped["error"] as String).contains("ran past"), stopped["error"] as String)
    }

    @Test
    fun `a function imports another, a loop is refused and an imported function is not removed`() {
        val ws = workspace(graphql)
        val double = typescript(ws, "double", "export default function main(x) { return x * 2 }", listOf(mapOf("name" to "x", "type" to "NUMBER")))
        // quad calls double under the name "twice": 3 × 2 × 2 = 12.
        val quad = typescript(ws, "quad", "export default function main(x) { return twice(twice(x)) }", listOf(mapOf("name" to "x", "type" to "NUMBER")),
            listOf(mapOf("functionId" to double["id"], "name" to "twice")))
        assertEquals("12", run(ws, quad["id"], mapOf("x" to "3"))["returned"])

        val loop = assertThrows<ImportCycleException> {
            // Making double import quad would close a loop; the path runs from double back to
            // double.
            functions.updateFunction((double["id"] as String).toLong(), UpdateFunctionInput(imports = listOf(ScriptImportInput((quad["id"] as String).toLong(), "q"))))
        }
        assertEquals(listOf("double", "quad", "double"), loop.path)
        // A function another one imports cannot be removed.
        assertThrows<FunctionImportedException> { functions.deleteFunction((double["id"] as String).toLong()) }
        // Python functions take no imports.
        assertThrows<FunctionPythonImportsException> {
            functions.createFunction(CreateFunctionInput(ws, "py", language = CodeLanguage.PYTHON, source = "def main():\n    return 1",
                imports = listOf(ScriptImportInput((double["id"] as String).toLong(), "d"))))
        }
    }

    @Test
    fun `actions of each subtype are made and listed, and a function an action calls is not removed`() {
        val ws = workspace(graphql)
        val double = typescript(ws, "double", "export default function main(x) { return x * 2 }", listOf(mapOf("name" to "x", "type" to "NUMBER")))
        fun action(input: Map<String, Any?>) = data(graphql, "mutation(\$in: CreateActionInput!) { createAction(input: \$in) { name type label inputParams { display } outputParams { display } } }",
            mapOf("in" to input + ("workspaceId" to ws)))["createAction"] as Map<*, *>
        // The trigger's n feeds argument x, and the output param comes from the NUMBER return
        // type.
        val made = action(mapOf("name" to "Double it", "subtype" to "FUNCTION", "functionId" to double["id"], "mappings" to listOf(mapOf("argument" to "x", "expression" to "trigger.n"))))
        assertEquals(mapOf("name" to "Double it", "type" to "EXECUTE", "label" to "Function", "inputParams" to listOf(mapOf("display" to "x: number")),
            "outputParams" to listOf(mapOf("display" to "result: number"))), made)
        assertEquals("HTTP Request", action(mapOf("name" to "Ping", "subtype" to "HTTP_REQUEST", "url" to "http://127.0.0.1:9/ping", "method" to "post",
            "headers" to listOf(mapOf("name" to "X-Token", "value" to "abc")))) ["label"])
        val gate = (data(graphql, "mutation(\$w: ID!) { createCondition(input: {workspaceId: \$w, name: \"Big\", type: VALUE, check: GREATER_THAN, values: [\"10\"]}) { id } }",
            mapOf("w" to ws))["createCondition"] as Map<*, *>)["id"]
        // A CONDITION action is of type WAIT.
        assertEquals("WAIT", action(mapOf("name" to "Wait", "subtype" to "CONDITION", "conditionId" to gate))["type"])
        // A condition id the workspace does not have counts as a missing setting.
        assertEquals("ActionSettingMissing", refusal(graphql, "mutation(\$w: ID!) { createAction(input: {workspaceId: \$w, name: \"Foreign\", subtype: CONDITION, conditionId: 999999}) { id } }", mapOf("w" to ws)))
        assertThrows<ActionSettingMissingException> { actions.createAction(CreateActionInput(ws, "No url", ActionSubtype.HTTP_REQUEST)) }
        // A CONDITION subtype given the EXECUTE type is refused as a mismatch.
        assertThrows<ActionSubtypeMismatchException> { actions.createAction(CreateActionInput(ws, "Odd", ActionSubtype.CONDITION, type = ActionType.EXECUTE, conditionId = 1)) }
        assertThrows<ActionHeaderAmbiguousException> {
            // A header given both a value and the third argument is refused as ambiguous.
            actions.createAction(CreateActionInput(ws, "Both", ActionSubtype.HTTP_REQUEST, url = "http://x", headers = listOf(ActionHeaderInput("A", "v", 1))))
        }
        // A placeholder with a space in its name is malformed.
        assertEquals("ActionPlaceholderMalformed", refusal(graphql, "mutation(\$w: ID!) { createAction(input: {workspaceId: \$w, name: \"Broken\", subtype: HTTP_REQUEST, url: \"http://x/{{order id}}\"}) { id } }", mapOf("w" to ws)))

        val listed = data(graphql, "query(\$w: ID!) { workspaceActions(workspaceId: \$w, subtype: FUNCTION) { totalElements content { name functionName } } }", mapOf("w" to ws))["workspaceActions"] as Map<*, *>
        assertEquals(mapOf("totalElements" to 1, "content" to listOf(mapOf("name" to "Double it", "functionName" to "double"))), listed)
        // Three actions were saved (function, HTTP and condition); the refused ones left nothing
        // behind.
        assertEquals(3, ((data(graphql, "query(\$w: ID!) { workspaceActions(workspaceId: \$w) { content { id } } }", mapOf("w" to ws))["workspaceActions"] as Map<*, *>)["content"] as List<*>).size)
        // A function an action calls cannot be removed.
        assertThrows<FunctionInUseException> { functions.deleteFunction((double["id"] as String).toLong()) }
    }

    @Test
    fun `the model's rewrite of a function comes back beside the code`() {
        val ws = workspace(graphql)
        val model = chatModel(graphql, ws)
        // The user turn carries a suggest_code call with its JSON, and the suggestion comes back
        // as code and note.
        val asked = """suggest_code {"code": "def main(x):\n    return x * 3", "note": "triples"}"""
        val answer = data(graphql, "mutation(\$w: ID!, \$m: ID!, \$t: [FunctionChatTurnInput!]!) { functionChat(workspaceId: \$w, name: \"triple\", code: \"def main(x):\\n    return x\", modelId: \$m, turns: \$t, language: PYTHON) { answer suggestion { code note } } }",
            mapOf("w" to ws, "m" to model, "t" to listOf(mapOf("role" to "user", "content" to asked))))["functionChat"] as Map<*, *>
        assertEquals(mapOf("code" to "def main(x):\n    return x * 3", "note" to "triples"), answer["suggestion"])
        assertTrue((answer["answer"] as String).startsWith("suggest_code"), answer["answer"] as String)

        val notPython = """suggest_code {"code": "export default function main(x) { return x }"}"""
        val refused = data(graphql, "mutation(\$w: ID!, \$m: ID!, \$t: [FunctionChatTurnInput!]!) { functionChat(workspaceId: \$w, code: \"\", modelId: \$m, turns: \$t, language: PYTHON) { answer suggestion { code } } }",
            mapOf("w" to ws, "m" to model, "t" to listOf(mapOf("role" to "user", "content" to notPython))))["functionChat"] as Map<*, *>
        // TypeScript offered to a Python chat gives no suggestion, but still an answer.
        assertEquals(null, refused["suggestion"])
        assertFalse((refused["answer"] as String).isBlank())
    }

    @Autowired lateinit var dataSource: DataSource

    @Test
    fun `a transaction the busy database refuses leaves its pooled connection whole`() {
        // The URL of the pooled database, so a second, unpooled connection can be opened to the
        // same file.
        val url = dataSource.connection.use { it.metaData.url }
        DriverManager.getConnection(url).use { holder ->
            holder.createStatement().execute("BEGIN IMMEDIATE")
            dataSource.connection.use { pooled ->
                val sqlite = pooled.unwrap(SQLiteConnection::class.java)
                val patience = sqlite.busyTimeout
                // A 100 ms busy wait keeps the refusal quick.
                sqlite.busyTimeout = 100
                // Leaving autocommit starts a transaction, which the lock refuses.
                assertThrows<SQLException> { pooled.autoCommit = false }
                holder.createStatement().execute("ROLLBACK")
                // The refused switch leaves the connection in autocommit, not stuck halfway.
                assertTrue(pooled.autoCommit)
                // The same connection then runs a whole transaction, which shows it is still
                // usable.
                pooled.autoCommit = false
                pooled.createStatement().use { it.execute("SELECT 1") }
                pooled.commit()
                pooled.autoCommit = true
                // The old busy timeout is put back before the connection returns to the pool.
                sqlite.busyTimeout = patience
            }
        }
    }
}
