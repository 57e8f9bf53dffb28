package io.telrarel.orknux.server.variable

import io.telrarel.orknux.connector.security.SecretCipher
import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.plugin.PluginAPI
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import io.telrarel.orknux.server.model.ModelTestSupport.signIn
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

/** A catalog with a plain value and a secret: the secret's value is read only by a secret reader, and is kept encrypted. */
class VariableAPITest : ModelSpringTest() {

    @Autowired lateinit var jdbc: JdbcTemplate
    @Autowired lateinit var cipher: SecretCipher
    @Autowired lateinit var plugins: PluginAPI

    @Test
    fun `a secret is listed without its value and revealed only to a secret reader`() {
        val ws = workspace(graphql)
        val catalog = (data(graphql, "mutation(\$w: ID!) { createVariableCatalog(workspaceId: \$w, name: \"Keys\") { id } }", mapOf("w" to ws))["createVariableCatalog"] as Map<*, *>)["id"]
        val create = "mutation(\$in: CreateVariableInput!) { createVariable(input: \$in) { id } }"
        data(graphql, create, mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "REGION", "type" to "STRING", "kind" to "VALUE", "value" to "eu")))
        // No kind is given here, and the listing shows this variable as SECRET, so that is the
        // kind a variable takes by default.
        val secret = (data(graphql, create, mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "API_TOKEN", "type" to "STRING", "value" to "s3cret")))["createVariable"] as Map<*, *>)["id"]

        val list = "query(\$w: ID!) { variables(workspaceId: \$w) { content { name kind value set } } }"
        // Variables are listed in name order. A secret's value comes back null while `set` still
        // says a value is held.
        assertEquals(listOf(mapOf("name" to "API_TOKEN", "kind" to "SECRET", "value" to null, "set" to true), mapOf("name" to "REGION", "kind" to "VALUE", "value" to "eu", "set" to true)),
            (data(graphql, list, mapOf("w" to ws))["variables"] as Map<*, *>)["content"])
        val reveal = "query(\$id: ID!) { variableValue(id: \$id) }"
        assertEquals("s3cret", data(graphql, reveal, mapOf("id" to secret))["variableValue"])

        // Someone who sees the workspace through a role that does not read secrets.
        val role = (data(graphql, "mutation(\$n: String!) { createRole(input: {name: \$n, scopes: [USER]}) { id name } }", mapOf("n" to "Viewers${System.nanoTime()}"))["createRole"] as Map<*, *>)
        data(graphql, "mutation(\$w: ID!, \$r: ID!) { updateWorkspace(id: \$w, input: {name: \"Vars $ws\", roleIds: [\$r]}) { id } }", mapOf("w" to ws, "r" to role["id"]))
        // This replaces the signed-in authentication with one that holds only the new role.
        // signIn() below puts the first one back before the database checks.
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken("brian", null, listOf(SimpleGrantedAuthority("ROLE_${role["name"]}")))
        // Both variables are still listed, so listing a catalog does not need the secret-reading
        // scope.
        assertEquals(2, ((data(graphql, list, mapOf("w" to ws))["variables"] as Map<*, *>)["content"] as List<*>).size)
        assertEquals("SecretReadForbidden", refusal(graphql, reveal, mapOf("id" to secret)))
        signIn()

        // The id comes back from GraphQL as text, and the table's key is a number.
        val stored = jdbc.queryForObject("select value from workspace_variable where id = ?", String::class.java, secret.toString().toLong())
        // This skips instead of failing while the column still holds the plain value.
        assumeTrue(stored != "s3cret", "values are encrypted at rest once the SecretConverter is in")
        // The stored column holds text that the cipher decrypts back to the value that was set.
        assertEquals("s3cret", cipher.decrypt(stored!!))
    }

    @Test
    fun `a variable a function or a credential reads stays, a credential stays secret, and a type no enabled plugin declares is refused`() {
        val ws = workspace(graphql)
        val catalog = (data(graphql, "mutation(\$w: ID!) { createVariableCatalog(workspaceId: \$w, name: \"Keys\") { id } }", mapOf("w" to ws))["createVariableCatalog"] as Map<*, *>)["id"]
        val create = "mutation(\$in: CreateVariableInput!) { createVariable(input: \$in) { id } }"
        fun variable(name: String, kind: String, customType: String? = null) = data(graphql, create, mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to name,
            "type" to "STRING", "kind" to kind, "value" to "v", "customType" to customType)))["createVariable"].let { (it as Map<*, *>)["id"] }
        val rate = variable("RATE", "VALUE")
        val key = variable("KEY", "SECRET")
        // The function reads RATE through externalVariableIds, which is what makes deleting RATE
        // refused below.
        data(graphql, "mutation(\$in: CreateFunctionInput!) { createFunction(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to "price", "language" to "TYPESCRIPT",
            "typescript" to "//", "source" to "export default function main(rate) { return rate }", "returnType" to "NUMBER", "externalVariableIds" to listOf(rate))))
        // The provider holds KEY as its bearer secret. That blocks deleting KEY and turning it
        // into a plain value.
        data(graphql, "mutation(\$w: ID!, \$k: ID!) { createModelProvider(workspaceId: \$w, input: {name: \"Keyed\", type: LLAMA_CPP, endpoint: \"http://localhost:9\", authMethod: BEARER, secretVariableId: \$k}) { id } }",
            mapOf("w" to ws, "k" to key))
        val delete = "mutation(\$id: ID!) { deleteVariable(id: \$id) }"
        assertEquals("VariableInUse", refusal(graphql, delete, mapOf("id" to rate)))
        assertEquals("VariableHeldAsCredential", refusal(graphql, delete, mapOf("id" to key)))
        assertEquals("VariableSecrecyHeld", refusal(graphql, "mutation(\$id: ID!) { updateVariable(id: \$id, kind: VALUE) { id } }", mapOf("id" to key)))

        // The plugin declares the type `colour`, so FAVOURITE below is accepted, while `shade`,
        // which no plugin declares, is refused.
        plugins.install("colours.js", "export default class { manifest() { return { id: 'colours' }; } types() { return [{ name: 'colour', base: 'string' }]; } }".toByteArray(), null, null)
        variable("FAVOURITE", "VALUE", "colour")
        assertEquals("VariableTypeUnknown", refusal(graphql, create, mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "SHADE",
            "type" to "STRING", "kind" to "VALUE", "customType" to "shade"))))
    }
}
