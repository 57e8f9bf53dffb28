package io.telrarel.orknux.server.mail

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetupTest
import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.user.AppUserRepository
import java.nio.file.Files
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** The installation's mail server against the SMTP stand-in (GreenMail): its settings, a test mail and a password reset. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class InstallationMailTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var stored: StoredInstallationMailRepository
    @Autowired lateinit var users: AppUserRepository
    @Autowired lateinit var jdbc: JdbcTemplate

    /**
     * Each person's password here is "<username>-password", and signing in must answer 200.
     */
    private fun signedIn(username: String, password: String = "$username-password") =
        Caller(port).also { assertEquals(200, it.signIn(username, password).status) }

    private fun setMail(ada: Caller) = ada.graphql(
        "mutation(\$port: Int) { setInstallationMail(input: {host: \"127.0.0.1\", port: \$port, username: \"orknux\", password: \"smtp-secret\", from: \"orknux@orknux.test\", security: NONE}) { source passwordSet } }",
        mapOf("port" to smtp.smtp.port),
    ).path("setInstallationMail")

    @Test
    fun `mail settings are set, read without the password, sent through, and cleared`() {
        val ada = signedIn("ada")
        assertTrue(setMail(ada).path("passwordSet").asBoolean())
        val read = ada.post("/graphql", mapOf("query" to "{ installationMail { source host port username passwordSet } }")).body
        // Settings come back from storage with passwordSet, never with the password itself.
        assertTrue("\"source\":\"STORED\"" in read && "smtp-secret" !in read, read)

        val sent = ada.graphql("mutation { sendInstallationTestMail(to: \"zofia@orknux.test\") { sent message } }").path("sendInstallationTestMail")
        assertTrue(sent.path("sent").asBoolean(), sent.toString())
        // The test mail reached GreenMail with the one recipient asked.
        assertTrue(smtp.receivedMessages.any { it.subject == "Orknux test mail" && it.allRecipients.single().toString() == "zofia@orknux.test" })

        assertEquals("NONE", ada.graphql("mutation { clearInstallationMail { source } }").path("clearInstallationMail").path("source").asString())
        // With the settings cleared, a test mail is not sent.
        assertFalse(ada.graphql("mutation { sendInstallationTestMail { sent } }").path("sendInstallationTestMail").path("sent").asBoolean())
        // brian is refused with AdminRequired.
        assertEquals("AdminRequired", signedIn("brian").graphql("{ installationMail { source } }").path("error").asString())
    }

    @Test
    fun `the mail password is encrypted in the database and read back in clear`() {
        setMail(signedIn("ada"))
        // The raw column holds something other than the password, and doesn't contain it either.
        val column = jdbc.queryForObject("select password from installation_mail where id = 1", String::class.java)
        assertNotEquals("smtp-secret", column)
        assertFalse("smtp-secret" in column.orEmpty())
        // Read through the repository, the same row gives the password back in clear.
        assertEquals("smtp-secret", stored.findById(1L).orElseThrow().password)
    }

    @Test
    fun `a password reset mail goes out through the mail server and its link sets a new password`() {
        val ada = signedIn("ada")
        setMail(ada)
        ada.graphql("mutation { createUser(input: {username: \"carol\", roleIds: [1]}, password: \"carol-password-1\") { id } }")
        // The email is set on the stored user so that the reset request can find carol.
        users.save(users.findByUsername("carol")!!.apply { email = "carol@orknux.test" })

        // An anonymous caller asks for the reset by email alone.
        assertEquals(200, Caller(port).post("/api/password-reset", mapOf("email" to "carol@orknux.test")).status)
        // The mail goes out off the request thread.
        val mail = (1..100).firstNotNullOf { _ ->
            smtp.receivedMessages.lastOrNull { it.allRecipients.single().toString() == "carol@orknux.test" }
                ?: null.also { Thread.sleep(100) }
        }
        // The token is taken from the link in the mail body and may be percent-encoded.
        val token = Regex("token=([A-Za-z0-9_%-]+)").find(GreenMailUtil.getBody(mail))!!.groupValues[1]

        val done = Caller(port).post("/api/password-reset/complete", mapOf("token" to token, "password" to "carol-password-2"))
        assertEquals(200, done.status, done.body)
        signedIn("carol", "carol-password-2")
        // After the reset, the old password is refused with 401.
        assertEquals(401, Caller(port).signIn("carol", "carol-password-1").status)
    }

    companion object {
        /** Takes mail only from the account the stored settings sign in as. */
        private val smtp = GreenMail(ServerSetupTest.SMTP.dynamicPort()).apply {
            // Started when the class loads, so that its port exists before the settings below are
            // read.
            start()
            setUser("orknux@orknux.test", "orknux", "smtp-secret")
        }

        @JvmStatic
        @AfterAll
        fun stop() = smtp.stop()

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // A fresh data folder each run, so that stored mail settings from another run don't
            // carry over.
            val data = Files.createTempDirectory("orknux-mail")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
