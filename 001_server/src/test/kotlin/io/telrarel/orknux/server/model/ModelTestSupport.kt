package io.telrarel.orknux.server.model

import java.nio.file.Files
import java.util.Locale
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertTrue
import org.springframework.graphql.ExecutionGraphQlResponse
import org.springframework.graphql.ExecutionGraphQlService
import org.springframework.graphql.support.DefaultExecutionGraphQlRequest
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.test.context.DynamicPropertyRegistry

/** What the model tests share: a data folder, a signed-in person, GraphQL calls, a provider and model on the stand-in. */
object ModelTestSupport {

    /**
     * Created once, when the object is first used, so every model test in the run shares this one
     * folder.
     */
    private val data = Files.createTempDirectory("orknux-model-data")

    fun dataFolder(registry: DynamicPropertyRegistry) {
        registry.add("ORKNUX_DATA") { data.toString() }
    }

    /**
     * Sets the authentication on the current thread's security context: ada, with no credentials
     * and the authority ROLE_ADMINS.
     */
    fun signIn() {
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken("ada", null, listOf(SimpleGrantedAuthority("ROLE_ADMINS")))
    }

    /**
     * Blocks until the reactive result arrives. A response that completes empty fails here with a
     * NullPointerException. Each request gets a random id and Locale.ROOT.
     */
    fun graphql(service: ExecutionGraphQlService, document: String, variables: Map<String, Any?> = emptyMap()): ExecutionGraphQlResponse =
        service.execute(DefaultExecutionGraphQlRequest(document, null, variables, null, UUID.randomUUID().toString(), Locale.ROOT)).block()!!

    /** The data of a call that must not fail. */
    fun data(service: ExecutionGraphQlService, document: String, variables: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val response = graphql(service, document, variables)
        // Checked before the data is read, so a failing call reports its errors rather than a
        // null.
        assertTrue(response.errors.isEmpty(), "errors: ${response.errors}")
        return response.getData<Map<String, Any?>>()!!
    }

    /** The error code a call that must fail fails with. */
    fun refusal(service: ExecutionGraphQlService, document: String, variables: Map<String, Any?> = emptyMap()): Any? =
        graphql(service, document, variables).errors.single().extensions["code"]

    /** A workspace of its own for each test, made by the signed-in administrator. */
    fun workspace(service: ExecutionGraphQlService): Long =
        (data(service, "mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }",
            mapOf("n" to "Models ${System.nanoTime()}"))["createWorkspace"] as Map<*, *>)["id"].toString().toLong()

    /** Adds a llama.cpp provider at [endpoint] (the stand-in's by default) and an enabled chat model on it; the model's id. */
    fun chatModel(service: ExecutionGraphQlService, workspaceId: Long = workspace(service), endpoint: String = ModelStandIn.endpoint): Long {
        // The default workspaceId is evaluated on each call, so every call made without one
        // creates a new workspace.
        val provider = data(service, "mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to workspaceId, "e" to endpoint))["createModelProvider"] as Map<*, *>
        val model = data(service, "mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to workspaceId, "p" to provider["id"]))["createModel"] as Map<*, *>
        // The model is enabled in a call of its own, since the createModel input here sets no
        // enabled flag.
        data(service, "mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model["id"]))
        // GraphQL IDs come back as strings, hence the parse.
        return (model["id"] as String).toLong()
    }
}
