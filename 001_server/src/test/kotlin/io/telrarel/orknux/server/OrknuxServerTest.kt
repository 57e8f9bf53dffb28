package io.telrarel.orknux.server

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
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
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** The server starts on a fresh SQLite file under its data folder, migrates it and answers over HTTP. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OrknuxServerTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var flyway: Flyway

    @Autowired lateinit var jdbc: JdbcTemplate

    @Test
    fun `a fresh database is migrated to the baseline, with the mend in the migration`() {
        assertTrue(Files.exists(data.resolve("orknux.db")))
        assertEquals(listOf("SqliteBaselineMend"), flyway.configuration.callbacks.map { it.callbackName })
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM flyway_schema_history WHERE version = '1' AND success = 1", Int::class.java))
        // The dialect declares generated keys as integer, the type that makes them SQLite's rowid.
        assertEquals("INTEGER", jdbc.queryForObject("SELECT type FROM pragma_table_info('error_record') WHERE name = 'id'", String::class.java)?.uppercase())
    }

    @Test
    fun `the server answers over HTTP`() {
        val answer = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://localhost:$port/api/client/compatibility?client=1.0.0")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(401, answer.statusCode())
    }

    companion object {
        private val data: Path = Files.createTempDirectory("orknux-data")

        @JvmStatic
        @DynamicPropertySource
        fun dataFolder(registry: DynamicPropertyRegistry) {
            registry.add("ORKNUX_DATA") { data.toString() }
        }
    }
}
