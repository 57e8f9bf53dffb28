package io.telrarel.orknux.shell

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdaterTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a newer build of the right size and digest is refused when no trusted key signed it, and nothing is replaced`() {
        val build = "the next shell".toByteArray()
        val trusted = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val signature = Signature.getInstance("Ed25519").run { initSign(other.private); update(build); sign() }
        val sha = MessageDigest.getInstance("SHA-256").digest(build).joinToString("") { "%02x".format(it) }
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url = "http://127.0.0.1:${site.address.port}"
        site.createContext("/api/clients/shell/latest") { ex ->
            val body = """{"version":"9.0.0","file":{"platform":"any","fileName":"orknux.jar","downloadUrl":"$url/orknux.jar",
                "sha256":"$sha","size":${build.size},"signature":"${Base64.getEncoder().encodeToString(signature)}"}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        site.createContext("/orknux.jar") { ex -> ex.sendResponseHeaders(200, build.size.toLong()); ex.responseBody.use { it.write(build) } }
        site.start()
        try {
            val installed = Files.writeString(dir.resolve("orknux.jar"), "the running shell")
            val updater = Updater(url, Installed("any", installed), "0.1.0", listOf(trusted.public), windows = false)
            val refused = assertThrows(OrknuxException::class.java) { updater.install(updater.latest()) }
            assertEquals("The download is not signed by Orknux's release key, so it was not installed. Nothing was changed.", refused.message)
            assertEquals("the running shell", Files.readString(installed))
            assertEquals(listOf(installed), Files.list(dir).toList())
        } finally {
            site.stop(0)
        }
    }
}
