package io.telrarel.orknux.server.design

import com.sun.net.httpserver.HttpServer
import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** The document editor's grammar check: the built-in LanguageTool for English and Polish, and a LanguageTool server an administrator names. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DocumentGrammarTest {

    @LocalServerPort var port = 0

    private fun signedIn(username: String) =
        Caller(port).also { assertEquals(200, it.signIn(username, "$username-password").status) }

    private fun check(caller: Caller, language: String, text: String) =
        caller.graphql("query(\$l: String!, \$t: String!) { grammarCheck(language: \$l, text: \$t) { offset length replacements rule spelling } }", mapOf("l" to language, "t" to text))

    @Test
    fun `an English and a Polish text are checked by the built-in LanguageTool`() {
        val ada = signedIn("ada")
        val english = check(ada, "en", "This are a simple sentense.").path("grammarCheck").values()
        val misspelt = english.single { it.path("spelling").asBoolean() }
        // "sentense" starts after "This are a simple ", 18 characters in, and is 8 long.
        assertEquals(18, misspelt.path("offset").asInt())
        assertEquals(8, misspelt.path("length").asInt())
        assertTrue(misspelt.path("replacements").values().any { it.asString() == "sentence" })
        // The grammar match must fall within "This are", before offset 8.
        assertTrue(english.any { !it.path("spelling").asBoolean() && it.path("offset").asInt() < 8 }, "the grammar of 'This are' is found")

        val polish = check(ada, "pl", "Dzisiaj jest bardzo ladny dzien.").path("grammarCheck").values().toList()
        // "ladny" starts at 20 and "dzien" at 26, after "Dzisiaj jest bardzo ".
        assertEquals(listOf(20, 26), polish.map { it.path("offset").asInt() })
        assertTrue(polish[1].path("replacements").values().any { it.asString() == "dzień" })
        // A language other than English or Polish is refused.
        assertEquals("DocumentSettingInvalid", check(ada, "de", "Hallo").path("error").asString())
    }

    @Test
    fun `an administrator points the checks at a LanguageTool server and back, a bad address is refused`() {
        val asked = mutableListOf<Map<String, String>>()
        // Answers each check with the first word of the text as a spelling mistake, at its offset.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v2/check") { exchange ->
                val form = String(exchange.requestBody.readAllBytes()).split('&').associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
                }
                asked += form
                // The first word becomes the match: for "ladny dzien", length 5 and the
                // replacement "LADNY".
                val word = form.getValue("text").split(' ').first()
                val body = """{"matches":[{"offset":0,"length":${word.length},"message":"Possible <suggestion>typo</suggestion>",
                    "replacements":[{"value":"${word.uppercase()}"}],"rule":{"id":"SPELL","issueType":"misspelling"}}]}"""
                exchange.sendResponseHeaders(200, body.toByteArray().size.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            val ada = signedIn("ada")
            val url = "http://127.0.0.1:${server.address.port}"
            assertEquals("GrammarServerInvalid", ada.graphql("mutation { setGrammarServer(url: \"ftp://x\") { server } }").path("error").asString())
            // brian is not an administrator, so he cannot set the server.
            assertEquals("AdminRequired", signedIn("brian").graphql("mutation { setGrammarServer(url: \"$url\") { server } }").path("error").asString())
            assertEquals(url, ada.graphql("mutation { setGrammarServer(url: \"$url\") { server } }").path("setGrammarServer").path("server").asString())

            val match = check(ada, "pl", "ladny dzien").path("grammarCheck").path(0)
            // The form carries exactly two fields, and "pl" goes out as "pl-PL".
            assertEquals(listOf(mapOf("language" to "pl-PL", "text" to "ladny dzien")), asked)
            assertEquals(5, match.path("length").asInt())
            assertEquals("LADNY", match.path("replacements").path(0).asString())
            assertTrue(match.path("spelling").asBoolean())

            // Once a server is set and down, checks fail as unreachable and do not fall back to
            // the built-in engine.
            server.stop(0)
            assertEquals("GrammarServerUnreachable", check(ada, "en", "Hello there").path("error").asString())
            // An empty address clears the server, and the next check is done by the built-in
            // engine again.
            assertTrue(ada.graphql("mutation { setGrammarServer(url: \"\") { server } }").path("setGrammarServer").path("server").isNull)
            // "Helo" is the one match the built-in engine finds.
            assertEquals(1, check(ada, "en", "Helo there.").path("grammarCheck").size())
        } finally {
            // Stopped here too, so a failed assertion still stops the server.
            server.stop(0)
        }
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // As the server's main does before Spring starts: LanguageTool's rules need the JDK's own XML parser.
            JdkXmlParsers.prefer()
            // Each test class gets its own data directory.
            val data = Files.createTempDirectory("orknux-grammar")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
