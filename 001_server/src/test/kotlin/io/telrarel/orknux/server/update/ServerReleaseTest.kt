package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.mock.web.MockMultipartFile

/**
 * Server releases listed from the release feed's stand-in, downloaded, checked and stored; an upload; a feed
 * whose digest the jar doesn't match; the pinned release; and monitoring, which asks the feed too.
 */
class ServerReleaseTest : ModelSpringTest() {

    /**
     * The service under test. The upload test calls it directly rather than over GraphQL, so it
     * can catch the exceptions thrown.
     */
    @Autowired lateinit var api: ServerReleaseAPI

    @BeforeEach
    fun feed() {
        // This is set before every test, not once per class, because the monitoring test points it
        // at a closed port. Reading `feed` here also starts the feed process the first time it is
        // read.
        System.setProperty("ORKNUX_RELEASE_FEED", "$feed/api/server-releases")
    }

    @AfterEach
    fun unpin() {
        // A pin left set would make every later activation in this JVM refused with
        // ServerReleasePinned.
        System.clearProperty(ReleasePin.VARIABLE)
    }

    @Test
    fun `a release the feed lists is downloaded, checked and stored, and not twice`() {
        // The padding sets the jar's size. The listing and the download's received count must both
        // report that size exactly.
        val jar = release("1.2.0", folder.resolve("orknux-server-1.2.0.jar"), 300_000)
        val available = updates("available { version size stored }")["available"] as List<*>
        // GraphQL numbers come back as Double, so the file size is compared as one.
        assertTrue(mapOf("version" to "1.2.0", "size" to Files.size(jar).toDouble(), "stored" to false) in available, "$available")

        // The mutation only starts the download. awaitDownload polls until the download is STORED
        // or FAILED.
        val done = awaitDownload(data(graphql, "mutation { downloadServerRelease(version: \"1.2.0\") { id state } }")["downloadServerRelease"])
        assertEquals("STORED", done["state"], "${done["failure"]}")
        assertEquals(Files.size(jar).toDouble(), done["received"])
        val stored = (updates("stored { id version source sha256 schemaVersion }")["stored"] as List<*>).map { it as Map<*, *> }
            .single { it["version"] == "1.2.0" }
        assertEquals(done["releaseId"], stored["id"])
        // schemaVersion 3 comes from the three migrations release() writes, and ORKNUX_AI is the
        // source of a release taken from the feed.
        assertEquals(mapOf("source" to "ORKNUX_AI", "sha256" to sha256(jar), "schemaVersion" to 3), stored.filterKeys { it != "id" && it != "version" })

        assertEquals("ServerReleaseAlreadyStored", refusal(graphql, "mutation { downloadServerRelease(version: \"1.2.0\") { id } }"))
        assertEquals("ServerReleaseNotOffered", refusal(graphql, "mutation { downloadServerRelease(version: \"7.0.0\") { id } }"))
    }

    @Test
    fun `a jar that differs from the digest the feed gives is refused and not kept`() {
        release("1.3.0", folder.resolve("orknux-server-1.3.0.jar"), 1000)
        // This file is written after release(), so the feed serves this digest beside the jar. It
        // is 64 characters long, the length of a SHA-256 hex digest.
        Files.writeString(folder.resolve("orknux-server-1.3.0.jar.sha256"), "0".repeat(64))
        val done = awaitDownload(data(graphql, "mutation { downloadServerRelease(version: \"1.3.0\") { id } }")["downloadServerRelease"])
        assertEquals("FAILED", done["state"])
        assertTrue((done["failure"] as String).contains("SHA-256"), "${done["failure"]}")
        // A failed check leaves no stored row behind.
        assertTrue((updates("stored { version }")["stored"] as List<*>).none { (it as Map<*, *>)["version"] == "1.3.0" })
    }

    @Test
    fun `an uploaded jar is checked for its version and schema before it is stored`() {
        val jar = release("1.4.0", Files.createTempFile("upload", ".jar"), 1000)
        val stored = api.upload(MockMultipartFile("file", "orknux.jar", "application/java-archive", Files.readAllBytes(jar)))
        // The schema floor is 1 and the version 3, taken from the V1 to V3 migrations inside the
        // jar.
        assertEquals(listOf("1.4.0", ServerReleaseSource.UPLOAD, sha256(jar), 3, 1), listOf(stored.version, stored.source, stored.sha256, stored.schemaVersion, stored.schemaFloor))

        val old = release("0.9.9.7", Files.createTempFile("old", ".jar"), 10)
        val refused = assertThrows(ReleaseJarRefusedException::class.java) { api.upload(MockMultipartFile("file", Files.readAllBytes(old))) }
        assertTrue(refused.why.contains("predates in-place updates"), refused.why)
        // Bytes that are not a zip are refused the same way as a jar that is too old.
        assertThrows(ReleaseJarRefusedException::class.java) { api.upload(MockMultipartFile("file", "not a jar".toByteArray())) }
        // The same jar is uploaded a second time, so it is refused as already stored, not as a bad
        // jar.
        assertThrows(ServerReleaseAlreadyStoredException::class.java) { api.upload(MockMultipartFile("file", Files.readAllBytes(jar))) }
    }

    @Test
    fun `a pinned installation names its pin, says why it can't run, and refuses to activate another`() {
        System.setProperty(ReleasePin.VARIABLE, "9.9.9")
        val view = updates("pin pinRefusal imageActivatable")
        assertEquals("9.9.9", view["pin"])
        assertEquals("the database keeps no release 9.9.9; store it on Admin -> Updates first", view["pinRefusal"])
        assertEquals(false, view["imageActivatable"])
        assertEquals("ServerReleasePinned", refusal(graphql, "mutation { downloadServerRelease(version: \"1.2.0\", activate: true) { id } }"))
    }

    @Test
    fun `monitoring asks the database and the release feed`() {
        fun answering() = (data(graphql, "{ monitoringComponents { name answering } }")["monitoringComponents"] as List<*>)
            .associate { (it as Map<*, *>)["name"] to it["answering"] }
        assertEquals(mapOf("database" to true, "releaseFeed" to true), answering().filterKeys { it != "directory" })
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // the feed reads as not answering.
        System.setProperty("ORKNUX_RELEASE_FEED", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/server-releases")
        assertEquals(false, answering()["releaseFeed"])
    }

    private fun updates(fields: String) = data(graphql, "{ serverUpdates { $fields } }")["serverUpdates"] as Map<*, *>

    private fun awaitDownload(started: Any?): Map<*, *> {
        val id = (started as Map<*, *>)["id"]
        // 200 polls of 100 ms give the download about 20 seconds to end.
        repeat(200) {
            val row = data(graphql, "query(\$id: ID!) { serverReleaseDownload(id: \$id) { state received releaseId failure } }", mapOf("id" to id))["serverReleaseDownload"] as Map<*, *>
            if (row["state"] == "STORED" || row["state"] == "FAILED") return row
            Thread.sleep(100)
        }
        error("download $id did not end")
    }

    /** A server jar as the build makes it: its settings with the version, and migrations up to V3. */
    private fun release(version: String, at: Path, padding: Int): Path {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("BOOT-INF/classes/application.properties"))
            zip.write("orknux.version=$version\n".toByteArray())
            for (n in 1..3) {
                // Three migrations, V1 to V3, set the schema the stored release reports.
                zip.putNextEntry(ZipEntry("BOOT-INF/classes/db/migration/sqlite/V${n}__step.sql"))
                zip.write("select $n;".toByteArray())
            }
            // A STORED entry needs its size, compressed size and CRC set before it is written, or
            // ZipOutputStream throws. Storing it instead of deflating it keeps the jar's size
            // close to the padding.
            zip.putNextEntry(ZipEntry("BOOT-INF/lib/padding.bin").apply { method = ZipEntry.STORED; size = padding.toLong(); compressedSize = padding.toLong(); crc = java.util.zip.CRC32().also { it.update(ByteArray(padding)) }.value })
            zip.write(ByteArray(padding))
        }
        return Files.write(at, bytes.toByteArray())
    }

    private fun sha256(file: Path) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))

    companion object {
        // There is one folder for the whole class. The feed process serves whatever release()
        // writes into it, so every test's jar is listed.
        private val folder: Path = Files.createTempDirectory("orknux-release-feed")

        /** The release feed stand-in (stubs/release-feed) on a free loopback port, serving [folder]. */
        private val feed: String by lazy {
            val port = ServerSocket(0).use { it.localPort }
            // The path is resolved against the working directory, one level up. `java` runs a
            // single source file without a separate compile.
            val source = Path.of("..", "stubs", "release-feed", "ReleaseFeed.java").toAbsolutePath().normalize()
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            // Output is discarded so a full pipe can never stall the child.
            val process = ProcessBuilder(java, source.toString(), "--dir", folder.toString(), "--port", port.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val address = "http://127.0.0.1:$port"
            val client = HttpClient.newHttpClient()
            // 120 tries 250 ms apart allow about 30 seconds. A child that has died fails at once
            // instead of waiting.
            repeat(120) {
                val up = runCatching {
                    client.send(HttpRequest.newBuilder(URI("$address/api/server-releases")).build(), HttpResponse.BodyHandlers.discarding()).statusCode() == 200
                }.getOrDefault(false)
                if (up) return@lazy address
                check(process.isAlive) { "The release feed stand-in did not start" }
                Thread.sleep(250)
            }
            error("The release feed stand-in did not answer at $address")
        }
    }
}
