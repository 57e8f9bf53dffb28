package io.telrarel.orknux.server

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** An installation that signs in with GitHub, with the directory's settings still given. */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "orknux.security.auth-method=GITHUB",
        "orknux.security.github.client-id=github-client",
        "orknux.security.github.client-secret=github-secret",
        "orknux.security.github.organisation=orknux-test",
    ],
)
/**
 * The LDAP directory is still configured, so a 401 here comes from the GitHub sign-in method, not
 * from a missing directory.
 */
class GithubSignInTest {

    @LocalServerPort var port = 0

    @Test
    fun `a directory password does not sign in`() {
        assertEquals(401, Caller(port).signIn("ada", "ada-password").status)
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // Its own data folder keeps this installation's database apart from the other tests'
            // databases.
            val data = Files.createTempDirectory("orknux-github")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
