package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.connection.AuthType
import io.telrarel.orknux.connector.connection.ConnectionType
import io.telrarel.orknux.connector.connection.WorkspaceConnection
import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode

/** Integration and model templates made in one workspace and used in another; the models file out and in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TemplateTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var connections: WorkspaceConnectionRepository

    /**
     * Each test signs in afresh as ada, and sign-in must answer 200.
     */
    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    /**
     * nanoTime keeps workspace names apart within and across tests.
     */
    private fun workspace(ada: Caller): String =
        ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Templates ${System.nanoTime()}")).path("createWorkspace").path("id").asString()

    private fun strings(node: JsonNode) = node.values().map { it.asString() }

    /** A workspace with a provider holding two models; the workspace and the models' ids. */
    private fun withModels(ada: Caller): Pair<String, List<String>> {
        val ws = workspace(ada)
        // Nothing here calls the models, so the endpoint never needs to answer.
        val provider = ada.graphql("mutation(\$w: ID!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \"http://127.0.0.1:9\", authMethod: NONE}) { id } }",
            mapOf("w" to ws)).path("createModelProvider").path("id").asString()
        val models = listOf("Tiny", "Other").map { name ->
            ada.graphql("mutation(\$w: ID!, \$p: ID!, \$n: String!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \$n, modelId: \"tiny-chat\", kind: CHAT}) { id } }",
                mapOf("w" to ws, "p" to provider, "n" to name)).path("createModel").path("id").asString()
        }
        return ws to models
    }

    @Test
    fun `a connection and an MCP server saved as templates are made in another workspace`() {
        val ada = ada()
        val (from, into) = List(2) { workspace(ada) }
        // The connection is saved directly with a secret, so the copy can be checked for not
        // carrying it.
        val connection = connections.save(WorkspaceConnection(workspaceId = from.toLong(), name = "Wiki", type = ConnectionType.HTTP, url = "http://127.0.0.1:9/wiki", authType = AuthType.BEARER, secret = "s"))
        val server = ada.graphql("mutation(\$w: ID!) { createMcpServer(workspaceId: \$w, input: {name: \"Tools\", address: \"http://127.0.0.1:9/mcp\"}) { id } }", mapOf("w" to from))
            .path("createMcpServer").path("id").asString()
        val saveConnection = "mutation(\$w: ID!, \$id: ID!, \$n: String!) { saveConnectionAsTemplate(workspaceId: \$w, id: \$id, name: \$n) { id ofIntegrations connections } }"
        // Template names must be unique, so nanoTime keeps runs apart.
        val wiki = ada.graphql(saveConnection, mapOf("w" to from, "id" to connection.id, "n" to "Wiki ${System.nanoTime()}")).path("saveConnectionAsTemplate")
        assertEquals(listOf("Wiki"), strings(wiki.path("connections")))
        val tools = ada.graphql("mutation(\$w: ID!, \$id: ID!, \$n: String!) { saveMcpServerAsTemplate(workspaceId: \$w, id: \$id, name: \$n) { id name } }",
            mapOf("w" to from, "id" to server, "n" to "Tools ${System.nanoTime()}")).path("saveMcpServerAsTemplate")
        // A connection template cannot take a name already held by an MCP server template: the
        // check spans both kinds.
        assertEquals("ComponentTemplateNameTaken", ada.graphql(saveConnection, mapOf("w" to from, "id" to connection.id, "n" to tools.path("name").asString())).path("error").asString())

        val use = "mutation(\$w: ID!, \$t: ID!) { useIntegrationTemplate(workspaceId: \$w, id: \$t) { connections mcpServers needsCredential { kind name } skipped } }"
        val made = ada.graphql(use, mapOf("w" to into, "t" to wiki.path("id").asString())).path("useIntegrationTemplate")
        assertEquals(listOf("Wiki"), strings(made.path("connections")))
        // The copy arrives without the secret, so it is reported as needing a credential.
        assertEquals("CONNECTION Wiki", made.path("needsCredential").path(0).let { "${it.path("kind").asString()} ${it.path("name").asString()}" })
        val copy = connections.findByWorkspaceIdAndName(into.toLong(), "Wiki")!!
        // The URL is copied, but the secret is null.
        assertEquals(listOf("http://127.0.0.1:9/wiki", null), listOf(copy.url, copy.secret))
        assertEquals(listOf("Tools"), strings(ada.graphql(use, mapOf("w" to into, "t" to tools.path("id").asString())).path("useIntegrationTemplate").path("mcpServers")))
        // Using the same template again skips the server that is already there. The list below
        // shows exactly one address.
        assertEquals(listOf("Tools"), strings(ada.graphql(use, mapOf("w" to into, "t" to tools.path("id").asString())).path("useIntegrationTemplate").path("skipped")))
        assertEquals(listOf("http://127.0.0.1:9/mcp"), ada.graphql("query(\$w: ID!) { mcpServers(workspaceId: \$w) { address } }", mapOf("w" to into)).path("mcpServers").values().map { it.path("address").asString() })
    }

    @Test
    fun `models exported from one workspace are imported into another, once`() {
        val ada = ada()
        val (from, models) = withModels(ada)
        val into = workspace(ada)
        // The models to export are picked by id in the query. An id that does not exist gives 400.
        val file = ada.get("/api/workspaces/$from/models/export?models=${models[0]}")
        assertEquals(200, file.status)
        assertEquals(400, ada.get("/api/workspaces/$from/models/export?models=999999").status)
        val import = "mutation(\$w: ID!, \$c: String!) { importModels(workspaceId: \$w, content: \$c) { providers models skipped } }"
        val imported = ada.graphql(import, mapOf("w" to into, "c" to file.body)).path("importModels")
        // Models are named by provider and model, as in "Local / Tiny".
        assertEquals(listOf(listOf("Local"), listOf("Local / Tiny")), listOf(strings(imported.path("providers")), strings(imported.path("models"))))
        // A second import of the same file adds nothing and reports the model as skipped.
        assertEquals(listOf("Local / Tiny"), strings(ada.graphql(import, mapOf("w" to into, "c" to file.body)).path("importModels").path("skipped")))
        val held = ada.graphql("query(\$w: ID!) { models(workspaceId: \$w) { name modelId kind enabled } }", mapOf("w" to into)).path("models")
        // The imported model arrives disabled.
        assertEquals("Tiny tiny-chat CHAT false", held.values().single().let { "${it.path("name").asString()} ${it.path("modelId").asString()} ${it.path("kind").asString()} ${it.path("enabled").asBoolean()}" })
    }

    @Test
    fun `a model template is published and used in another workspace, and only as a model template`() {
        val ada = ada()
        val (from, models) = withModels(ada)
        val template = ada.graphql("mutation(\$w: ID!, \$m: [ID!]!, \$n: String!) { publishModelTemplate(workspaceId: \$w, modelIds: \$m, name: \$n) { id ofModels models } }",
            mapOf("w" to from, "m" to models, "n" to "Local ${System.nanoTime()}")).path("publishModelTemplate")
        // Models are listed by name, so Other comes before Tiny.
        assertEquals(listOf("Local / Other", "Local / Tiny"), strings(template.path("models")))
        val into = workspace(ada)
        val use = "mutation(\$w: ID!, \$t: ID!) { useModelTemplate(workspaceId: \$w, id: \$t) { models } }"
        assertEquals(listOf("Local / Other", "Local / Tiny"), strings(ada.graphql(use, mapOf("w" to into, "t" to template.path("id").asString())).path("useModelTemplate").path("models")))
        val server = ada.graphql("mutation(\$w: ID!) { createMcpServer(workspaceId: \$w, input: {name: \"Tools\", address: \"http://127.0.0.1:9/mcp\"}) { id } }", mapOf("w" to from)).path("createMcpServer").path("id").asString()
        val tools = ada.graphql("mutation(\$w: ID!, \$id: ID!, \$n: String!) { saveMcpServerAsTemplate(workspaceId: \$w, id: \$id, name: \$n) { id } }",
            mapOf("w" to from, "id" to server, "n" to "Tools ${System.nanoTime()}")).path("saveMcpServerAsTemplate").path("id").asString()
        // Each use checks the template's kind. An MCP template is refused as a models file, and a
        // model template is refused as integrations.
        assertEquals("ModelFileRefused", ada.graphql(use, mapOf("w" to into, "t" to tools)).path("error").asString())
        assertEquals("IntegrationFileRefused", ada.graphql("mutation(\$w: ID!, \$t: ID!) { useIntegrationTemplate(workspaceId: \$w, id: \$t) { skipped } }",
            mapOf("w" to into, "t" to template.path("id").asString())).path("error").asString())
    }

    @Test
    fun `a models file of another format, a newer version or an unknown value is refused whole`() {
        val ada = ada()
        val into = workspace(ada)
        val import = "mutation(\$w: ID!, \$c: String!) { importModels(workspaceId: \$w, content: \$c) { models } }"
        // The first model in the template is valid, so any refusal comes from the entry put in at
        // %s.
        val provider = """{"name": "P", "type": "LLAMA_CPP", "endpoint": "http://127.0.0.1:9", "models": [{"name": "M", "modelId": "m", "kind": "CHAT"}, %s]}"""
        // These are, in order: not JSON, another format, version 2, an unknown kind, a text
        // contextWindow, and a missing modelId.
        for (file in listOf(
            "not json",
            """{"format": "orknux-integrations", "formatVersion": 1}""",
            """{"format": "orknux-models", "formatVersion": 2}""",
            """{"format": "orknux-models", "modelProviders": [${provider.format("""{"name": "N", "modelId": "n", "kind": "SOUND"}""")}]}""",
            """{"format": "orknux-models", "modelProviders": [${provider.format("""{"name": "N", "modelId": "n", "kind": "CHAT", "contextWindow": "big"}""")}]}""",
            """{"format": "orknux-models", "modelProviders": [${provider.format("""{"name": "N", "kind": "CHAT"}""")}]}""",
        )) assertEquals("ModelFileRefused", ada.graphql(import, mapOf("w" to into, "c" to file)).path("error").asString(), file)
        // Refusal is whole: not even the valid model M from any file is kept.
        assertEquals(0, ada.graphql("query(\$w: ID!) { models(workspaceId: \$w) { name } }", mapOf("w" to into)).path("models").size())
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            val data = Files.createTempDirectory("orknux-templates")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
