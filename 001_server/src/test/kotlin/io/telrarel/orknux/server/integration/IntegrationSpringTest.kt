package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.WorkspaceDirectory
import java.nio.file.Files
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.TestConfiguration
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Import
import org.springframework.context.annotation.Primary
import org.springframework.graphql.ExecutionGraphQlService
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/**
 * The server as the integration tests run it: its own data folder, Slack's API at the stand-in,
 * an administrator signed in, and the workspaces [WORKSPACES] (the workspace table comes with
 * issue 4, so the directory of workspaces is given here).
 */
@SpringBootTest
@Import(IntegrationSpringTest.Workspaces::class)
abstract class IntegrationSpringTest {

    @Autowired lateinit var graphql: ExecutionGraphQlService

    @BeforeEach
    fun signedIn() {
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken("ada", null, listOf(SimpleGrantedAuthority("ROLE_ADMIN")))
    }

    @TestConfiguration
    class Workspaces {
        @Bean
        @Primary
        fun workspaceDirectory(): WorkspaceDirectory = object : WorkspaceDirectory {
            override fun workspaceIds() = WORKSPACES
        }
    }

    companion object {
        val WORKSPACES = listOf(101L, 102L)

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            val data = Files.createTempDirectory("orknux-integration-data")
            registry.add("ORKNUX_DATA") { data.toString() }
            registry.add("orknux.slack.api-url") { IntegrationStandIns.slackApi }
        }
    }
}
