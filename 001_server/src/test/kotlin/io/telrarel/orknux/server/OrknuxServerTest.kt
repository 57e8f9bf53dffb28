package io.telrarel.orknux.server

import io.telrarel.orknux.server.security.RoleRepository
import io.telrarel.orknux.server.user.AppUser
import io.telrarel.orknux.server.user.AppUserRepository
import io.telrarel.orknux.server.user.UserType
import java.nio.file.Files
import java.nio.file.Path
import org.flywaydb.core.Flyway
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** The server starts on a fresh SQLite file under its data folder, migrates it and answers signed-in callers over HTTP. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OrknuxServerTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var flyway: Flyway

    @Autowired lateinit var jdbc: JdbcTemplate

    @Autowired lateinit var users: AppUserRepository

    @Autowired lateinit var roles: RoleRepository

    @Autowired lateinit var encoder: PasswordEncoder

    @Test
    fun `a fresh database is migrated to the baseline, with the mend in the migration`() {
        assertTrue(Files.exists(data.resolve("orknux.db")))
        // The mend is the only Flyway callback registered.
        assertEquals(listOf("SqliteBaselineMend"), flyway.configuration.callbacks.map { it.callbackName })
        // Baseline version 1 is recorded once, and as a success.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM flyway_schema_history WHERE version = '1' AND success = 1", Int::class.java))
        // The dialect declares generated keys as integer, the type that makes them SQLite's rowid.
        assertEquals("INTEGER", jdbc.queryForObject("SELECT type FROM pragma_table_info('error_record') WHERE name = 'id'", String::class.java)?.uppercase())
    }

    @Test
    fun `the server answers GraphQL over HTTP to somebody signed in, and the first workspace is there`() {
        val caller = Caller(port)
        // Without a session the caller is refused before the sign-in.
        assertEquals(401, caller.get("/api/session").status)
        // The user is saved straight through the repository with the built-in roles, so that the
        // password sign-in below has an account to match.
        users.save(AppUser(username = "root", type = UserType.INTERNAL, roles = roles.findByBuiltinTrue().toMutableSet(), passwordHash = encoder.encode("root-password-1")))
        assertEquals(200, caller.signIn("root", "root-password-1").status)
        val workspaces = caller.graphql("{ workspaces(page: 0, size: 10) { content { name commandMarkerDefault } } }")
        // The "Default" workspace is there without anyone having created it.
        assertEquals("Default", workspaces.path("workspaces").path("content").path(0).path("name").asString())
    }

    companion object {
        /**
         * Made once when the class loads, before the context starts, so the server and the
         * assertions see the same folder.
         */
        private val data: Path = Files.createTempDirectory("orknux-data")

        @JvmStatic
        @DynamicPropertySource
        fun dataFolder(registry: DynamicPropertyRegistry) {
            registry.add("ORKNUX_DATA") { data.toString() }
        }
    }
}
