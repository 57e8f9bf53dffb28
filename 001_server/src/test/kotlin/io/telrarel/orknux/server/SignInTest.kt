package io.telrarel.orknux.server

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/**
 * Sign-in and access against the directory stand-in's people (stubs/ldap/directory.ldif, served
 * in-process): ada administers through the admins group, brian is a developer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SignInTest {

    @LocalServerPort var port = 0

    /**
     * The default password follows the directory's "<name>-password" pattern.
     */
    private fun signedIn(username: String, password: String = "$username-password") =
        Caller(port).also { assertEquals(200, it.signIn(username, password).status) }

    @Test
    fun `directory people sign in with their groups, wrong passwords are refused and throttled, and sign-out ends it`() {
        val ada = Caller(port)
        val session = ada.signIn("ada", "ada-password").json
        assertTrue(session.path("admin").asBoolean())
        // The directory's admins group comes back as the role ROLE_ADMINS and makes ada an admin.
        assertTrue("ROLE_ADMINS" in session.path("roles").values().map { it.asString() })
        assertEquals("ada", ada.get("/api/session").json.path("username").asString())
        assertFalse(signedIn("brian").get("/api/session").json.path("admin").asBoolean())
        // The people the directory let in are recorded.
        val users = ada.graphql("{ users(search: \"brian\") { username type } }").path("users").path(0)
        // Signing in through the directory records the person as an EXTERNAL user.
        assertEquals("EXTERNAL", users.path("type").asString())

        val guesser = Caller(port)
        // After five refusals even dan's right password is answered 429, not 200.
        repeat(5) { assertEquals(401, guesser.signIn("dan", "wrong").status) }
        assertEquals(429, guesser.signIn("dan", "dan-password").status)

        // Signing out ends the session, so the same cookies then get 401.
        ada.delete("/api/session")
        assertEquals(401, ada.get("/api/session").status)
    }

    @Test
    fun `roles with group matches open workspaces, with members, the audit trail and admin-only settings`() {
        val ada = signedIn("ada")
        // The role's match on the "developers" group is what gives brian access to the workspace.
        val role = ada.graphql("mutation { createRole(input: {name: \"Devs\", scopes: [USER], matches: [\"developers\"]}) { id } }")
            .path("createRole").path("id").asString()
        val id = ada.graphql("mutation { createWorkspace(input: {name: \"Team\"}) { id } }").path("createWorkspace").path("id").asString()
        // Opening the workspace to the role is what lets brian see it.
        ada.graphql("mutation(\$id: ID!, \$r: ID!) { updateWorkspace(id: \$id, input: {name: \"Team\", roleIds: [\$r]}) { id } }", mapOf("id" to id, "r" to role))

        val brian = signedIn("brian")
        val seen = "{ workspaces(page: 0, size: 50) { content { name } } }"
        assertTrue("Team" in names(brian.graphql(seen)))
        // A non-admin is refused both workspace creation and installation settings, with
        // AdminRequired.
        assertEquals("AdminRequired", brian.graphql("mutation { createWorkspace(input: {name: \"Mine\"}) { id } }").path("error").asString())
        assertEquals("AdminRequired", brian.graphql("{ installationAddress { url } }").path("error").asString())

        val member = "workspaceId: $id, username: \"brian\""
        assertEquals("ADMIN", ada.graphql("mutation { setWorkspaceMemberRole($member, role: ADMIN) { role } }").path("setWorkspaceMemberRole").path("role").asString())
        // Excluding brian hides the workspace even though his group still matches the role;
        // allowing him back shows it again.
        assertTrue(ada.graphql("mutation { excludeWorkspaceMember($member) { excluded } }").path("excludeWorkspaceMember").path("excluded").asBoolean())
        assertFalse("Team" in names(brian.graphql(seen)))
        ada.graphql("mutation { allowWorkspaceMember($member) { excluded } }")
        assertTrue("Team" in names(brian.graphql(seen)))

        val trail = ada.graphql("{ workspaceAudit(workspaceId: $id, page: 0, size: 20) { content { message actor } } }")
            .path("workspaceAudit").path("content").values().map { it.path("message").asString() }
        // The trail is listed newest first.
        assertEquals(listOf("Brian Kernighan allowed back into Team", "Brian Kernighan removed from Team, and no longer a workspace admin",
            "User brian made a workspace admin", "Workspace Team: opens to Devs, administered by nobody", "Workspace Team created"), trail)

        assertEquals("https://orknux.example.test", ada.graphql("mutation { setInstallationAddress(url: \"orknux.example.test\") { url } }")
            .path("setInstallationAddress").path("url").asString())
        assertTrue(ada.graphql("mutation { deleteWorkspace(id: $id) }").path("deleteWorkspace").asBoolean())
        // Once the workspace is deleted, asking for it answers WorkspaceForbidden.
        assertEquals("WorkspaceForbidden", brian.graphql("{ workspace(id: $id) { name } }").path("error").asString())
    }

    @Test
    fun `an internal account makes access tokens, and a read-only one is refused writes`() {
        val ada = signedIn("ada")
        val made = ada.graphql("mutation { createUser(input: {username: \"carol\", roleIds: [1]}, password: \"carol-password-1\") { id type } }")
            .path("createUser")
        assertEquals("INTERNAL", made.path("type").asString())
        val carol = signedIn("carol", "carol-password-1")
        // readOnly is spliced into the query as a GraphQL boolean literal.
        val writer = Caller(port, token(carol, "false"))
        val reader = Caller(port, token(carol, "true"))

        assertEquals("carol", writer.get("/api/session").json.path("username").asString())
        assertEquals("Written", writer.graphql("mutation { createWorkspace(input: {name: \"Written\"}) { name } }").path("createWorkspace").path("name").asString())
        assertTrue("Written" in names(reader.graphql("{ workspaces(page: 0, size: 50) { content { name } } }")))
        // A read-only token may read but is refused every mutation with ReadOnlyToken, and REST
        // sign-out with 403.
        assertEquals("ReadOnlyToken", reader.graphql("mutation { createWorkspace(input: {name: \"Refused\"}) { name } }").path("error").asString())
        assertEquals(403, reader.delete("/api/session").status)
        // A token is made from a session, not from another token.
        assertTrue(writer.graphql("mutation { createToken(name: \"again\") { secret } }").has("error"))

        // Deleting the user voids its tokens as well.
        ada.graphql("mutation(\$id: ID!) { deleteUser(id: \$id) }", mapOf("id" to made.path("id").asString()))
        assertEquals(401, writer.get("/api/session").status)
    }

    @Test
    fun `a paired client opens only the client paths, a paired shell its own too`() {
        val ada = signedIn("ada")
        val desktop = Caller(port, pair(ada, "Desktop").path("credential").asString())
        // A Desktop credential opens the client paths, but /api/session answers 403 with
        // ClientCredentialElsewhere.
        assertEquals(200, desktop.get("/api/client/compatibility?client=1.0.0").status)
        val refused = desktop.get("/api/session")
        assertEquals(403, refused.status)
        assertEquals("ClientCredentialElsewhere", refused.json.path("code").asString())

        // A Shell credential acts as ada on her session paths too.
        val paired = pair(ada, "Shell")
        assertEquals("ada", paired.path("user").asString())
        val shell = Caller(port, paired.path("credential").asString())
        assertEquals("ada", shell.get("/api/session").json.path("username").asString())
        // Both pairings are listed among ada's clients.
        assertEquals(2, ada.graphql("{ myClients { client } }").path("myClients").size())
    }

    private fun pair(caller: Caller, client: String) = run {
        val code = caller.graphql("mutation { startClientPairing { code } }").path("startClientPairing").path("code").asString()
        // Pairing is posted by a caller with no session, so the code alone carries ada's consent.
        val answer = Caller(port).post("/api/clients/pair", mapOf("code" to code, "client" to client, "name" to "test"))
        assertEquals(200, answer.status)
        // A code is good once.
        assertEquals(400, Caller(port).post("/api/clients/pair", mapOf("code" to code, "client" to client)).status)
        answer.json
    }

    private fun token(caller: Caller, readOnly: String) =
        caller.graphql("mutation { createToken(name: \"t\", readOnly: $readOnly) { secret } }").path("createToken").path("secret").asString()

    private fun names(data: tools.jackson.databind.JsonNode) =
        data.path("workspaces").path("content").values().map { it.path("name").asString() }

    companion object {
        private val data: Path = Files.createTempDirectory("orknux-signin")

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
