package io.telrarel.orknux.server.integration

import java.nio.file.Files
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.graphql.ExecutionGraphQlService
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** The server as the integration tests run it: its own data folder, Slack's API at the stand-in, an administrator signed in. */
@SpringBootTest
abstract class IntegrationSpringTest {

    @Autowired lateinit var graphql: ExecutionGraphQlService

    /**
     * Runs before every test, so a test that switches to another user leaves no trace for the next
     * one.
     */
    @BeforeEach
    fun signedIn() {
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken("ada", null, listOf(SimpleGrantedAuthority("ROLE_ADMINS")))
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            // Each call makes a new temporary folder, so a context does not see data left by
            // earlier runs.
            val data = Files.createTempDirectory("orknux-integration-data")
            registry.add("ORKNUX_DATA") { data.toString() }
            // Reading slackApi starts the Slack server, once per JVM, before the context reads
            // this property.
            registry.add("orknux.slack.api-url") { IntegrationStandIns.slackApi }
        }
    }
}
