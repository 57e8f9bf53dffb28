package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.model.ModelStandIn
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Files in chats, over HTTP as the shell sends them: uploads, downloads, the chat's own files, sound and voice. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AttachmentTest {

    @LocalServerPort var port = 0

    private val json = JsonMapper.builder().build()

    /** One person's client, with its own cookies. */
    private inner class Person(name: String) {
        // Each person has their own CookieManager, so their session cookies stay apart and ada and
        // brian are separate logins.
        val http: HttpClient = HttpClient.newBuilder().cookieHandler(CookieManager()).build()

        init {
            // Logging in happens on construction. Without a 200 here, every later call would go
            // out with no session.
            assertEquals(200, post("/api/session", mapOf("username" to name, "password" to "$name-password")).statusCode())
        }

        fun request(path: String): HttpRequest.Builder = HttpRequest.newBuilder(URI("http://localhost:$port$path"))

        fun post(path: String, body: Any): HttpResponse<String> = http.send(
            request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body))).build(),
            HttpResponse.BodyHandlers.ofString(),
        )

        fun bytes(path: String, body: Any? = null): HttpResponse<ByteArray> = http.send(
            (if (body == null) request(path).GET() else request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))).build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )

        /** Sends [files] (name, type, bytes) as the multipart [part]. */
        fun upload(path: String, part: String, vararg files: Triple<String, String, ByteArray>): HttpResponse<String> {
            // nanoTime gives each upload its own boundary, which must not occur inside the file
            // bytes.
            val boundary = "test-${System.nanoTime()}"
            val body = java.io.ByteArrayOutputStream()
            files.forEach { (name, type, bytes) ->
                body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$part\"; filename=\"$name\"\r\nContent-Type: $type\r\n\r\n".toByteArray())
                body.write(bytes)
                body.write("\r\n".toByteArray())
            }
            // The boundary with two trailing dashes closes the body.
            body.write("--$boundary--\r\n".toByteArray())
            return http.send(
                request(path).header("Content-Type", "multipart/form-data; boundary=$boundary").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        }

        fun graphql(query: String, variables: Map<String, Any?> = emptyMap()): JsonNode =
            json.readTree(post("/graphql", mapOf("query" to query, "variables" to variables)).body())

        /** The ids of [files] uploaded to [workspace]. */
        fun attach(workspace: String, vararg files: Triple<String, String, ByteArray>): List<String> =
            json.readTree(upload("/api/workspaces/$workspace/attachments", "files", *files).body()).path("attachments").values().map { it.path("id").asString() }

        /** The frames of a turn's stream, as (event, data), or the refusal's status and message. */
        fun send(chat: String, text: String, attached: List<String> = emptyList(), voice: Boolean = false): Pair<Int, List<Pair<String, JsonNode>>> {
            // Ids go out as numbers, though attach returns them as strings.
            val reply = post("/api/chats/$chat/stream", mapOf("text" to text, "attachmentIds" to attached.map { it.toLong() }, "voice" to voice))
            // A refused turn comes back as a single ("refused", body) frame, so callers read the
            // message the same way as other frames.
            if (reply.statusCode() != 200) return reply.statusCode() to listOf("refused" to json.readTree(reply.body()))
            // Stream frames are separated by a blank line. Each frame must carry an "event: " and
            // a "data: " line, or first throws.
            return 200 to reply.body().split("\n\n").filter { it.isNotBlank() }.map { frame ->
                val lines = frame.lines()
                lines.first { it.startsWith("event: ") }.removePrefix("event: ") to json.readTree(lines.first { it.startsWith("data: ") }.removePrefix("data: "))
            }
        }
    }

    /**
     * Returns the data of every frame with this event name, in stream order.
     */
    private fun List<Pair<String, JsonNode>>.of(event: String) = filter { it.first == event }.map { it.second }

    /** A workspace with a provider on the stand-in (OpenAI's protocol), its chat model and an agent on it; the workspace and a chat there. */
    private fun chat(ada: Person): Pair<String, String> {
        // nanoTime keeps workspace names apart across tests and runs.
        val named = "Files ${System.nanoTime()}"
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to named))
            .path("data").path("createWorkspace").path("id").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: OPENAI, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("data").path("createModelProvider").path("id").asString()
        // Three models on one provider: chat on tiny-chat, and transcription and speech both on
        // other-chat. Each is enabled right after it is created.
        val models = listOf("CHAT" to "tiny-chat", "TRANSCRIPTION" to "other-chat", "SPEECH" to "other-chat").map { (kind, name) ->
            ada.graphql("mutation(\$w: ID!, \$p: ID!, \$n: String!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \$n, modelId: \"$name\", kind: $kind}) { id } }",
                mapOf("w" to ws, "p" to provider, "n" to "$kind model")).path("data").path("createModel").path("id").asString()
                .also { ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to it)) }
        }
        val agent = ada.graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM, systemPrompt: \"Helps.\"}) { id } }", mapOf("w" to ws))
            .path("data").path("createAgent").path("id").asString()
        ada.graphql("mutation(\$id: ID!, \$m: ID!) { updateAgent(id: \$id, input: {name: \"Helper\", modelId: \$m}) { id } }", mapOf("id" to agent, "m" to models[0]))
        // The update sends the unchanged name along with the transcription and speech models.
        ada.graphql("mutation(\$w: ID!, \$n: String!, \$t: ID!, \$s: ID!) { updateWorkspace(id: \$w, input: {name: \$n, transcriptionModelId: \$t, speechModelId: \$s}) { id } }",
            mapOf("w" to ws, "n" to named, "t" to models[1], "s" to models[2]))
        val chat = ada.graphql("mutation(\$w: ID!, \$a: ID!) { startChat(input: {workspaceId: \$w, agentId: \$a, openedIn: SHELL}) { id } }", mapOf("w" to ws, "a" to agent))
            .path("data").path("startChat").path("id").asString()
        return ws to chat
    }

    @Test
    fun `uploaded files go with a message and back to their owner alone, and too large a file or uploads switched off are refused`() {
        val ada = Person("ada")
        val (ws, chat) = chat(ada)
        val notes = "The secret word is heliotrope.".toByteArray()
        val ids = ada.attach(ws, Triple("notes.txt", "text/plain", notes), Triple("red.png", "image/png", PNG))
        assertEquals(2, ids.size)

        val (status, turn) = ada.send(chat, "what is in them", ids)
        assertEquals(200, status)
        // The reply names the text file by its key, attachment.<id>.
        assertTrue(turn.of("chunk").joinToString("") { it.path("text").asString() }.contains("attachment.${ids[0]}"), "the model is told the text file's key")
        val messages = ada.graphql("query(\$id: ID!) { chatMessages(id: \$id) { role attachments { id filename } } }", mapOf("id" to chat))
            .path("data").path("chatMessages")
        assertEquals(listOf("notes.txt", "red.png"), messages.path(0).path("attachments").values().map { it.path("filename").asString() })
        assertContentEquals(notes, ada.bytes("/api/attachments/${ids[0]}").body())
        // Another person gets 404, the same answer as a file that doesn't exist.
        assertEquals(404, Person("brian").bytes("/api/attachments/${ids[0]}").statusCode())
        // Sending an id that already went with a message answers 404.
        assertEquals(404, ada.send(chat, "again", ids.take(1)).first, "a file goes with one message only")

        // With a 1 MB limit, the 1,500,000-byte file below is over it.
        ada.graphql("mutation { setMaxFileSizeMb(megabytes: 1) { maxFileSizeMb } }")
        val big = ada.upload("/api/workspaces/$ws/attachments", "files", Triple("big.bin", "application/octet-stream", ByteArray(1_500_000)))
        assertEquals(400, big.statusCode())
        assertEquals("AttachmentTooLarge", json.readTree(big.body()).path("code").asString())
        ada.graphql("mutation { setMaxFileSizeMb(megabytes: 25) { maxFileSizeMb } }")
        ada.graphql("mutation { setAttachmentsEnabled(enabled: false) { attachmentsEnabled } }")
        // The finally block turns uploads back on even when the assert fails, so later tests can
        // still upload.
        try {
            val off = ada.upload("/api/workspaces/$ws/attachments", "files", Triple("notes.txt", "text/plain", notes))
            assertEquals("AttachmentsDisabled", json.readTree(off.body()).path("code").asString())
        } finally {
            ada.graphql("mutation { setAttachmentsEnabled(enabled: true) { attachmentsEnabled } }")
        }
    }

    @Test
    fun `a picture reaches the model as an image, and a video or a sound is refused by a model that takes none`() {
        val ada = Person("ada")
        val (ws, chat) = chat(ada)
        val (_, turn) = ada.send(chat, "look", ada.attach(ws, Triple("red.png", "image/png", PNG)))
        // The reply describes the picture it received, ending with its type and byte size.
        assertTrue(turn.of("chunk").joinToString("") { it.path("text").asString() }.endsWith("(with 1 picture: image/png of ${PNG.size} bytes)"))

        // 300 zero bytes are sent labelled video/mp4, and the chat model takes no video.
        val (video, refusedVideo) = ada.send(chat, "watch", ada.attach(ws, Triple("clip.mp4", "video/mp4", ByteArray(300))))
        assertEquals(400, video)
        assertTrue(refusedVideo.single().second.path("message").asString().contains("carries no video"))
        val (sound, refusedSound) = ada.send(chat, "hear", ada.attach(ws, Triple("hello.wav", "audio/wav", ByteArray(300))))
        assertEquals(400, sound)
        assertTrue(refusedSound.single().second.path("message").asString().contains("carries no sound"))
    }

    @Test
    fun `chat_attach_file files a kept file in the chat, and audio_play plays a MIDI file as MP3`() {
        val ada = Person("ada")
        val (ws, chat) = chat(ada)
        val midi = ada.attach(ws, Triple("tune.mid", "audio/midi", MIDI)).single()

        // The message is the tool name followed by its JSON arguments, using the attachment.<id>
        // key form the model is told.
        val (_, filing) = ada.send(chat, "chat_attach_file {\"contentKey\": \"attachment.$midi\", \"name\": \"copy.mid\"}", listOf(midi))
        val filed = filing.of("filed").single()
        assertEquals("copy.mid", filed.path("filename").asString())
        assertContentEquals(MIDI, ada.bytes("/api/attachments/${filed.path("id").asString()}").body())

        // voice is set for this turn, and the reply carries a play event with the URL.
        val (_, playing) = ada.send(chat, "tool_run {\"name\": \"audio_play\", \"arguments\": {\"attachmentId\": \"${filed.path("id").asString()}\"}}", voice = true)
        val played = playing.of("play").single()
        assertEquals("/api/attachments/${filed.path("id").asString()}/audio", played.path("url").asString())
        val mp3 = ada.bytes(played.path("url").asString())
        assertEquals("audio/mpeg", mp3.headers().firstValue("Content-Type").orElse(""))
        // The body is over 1000 bytes and opens with an ID3 tag.
        assertTrue(mp3.body().size > 1000 && String(mp3.body(), 0, 3) == "ID3", "an MP3 with its tag")
        // A PNG has no sound to convert, so the audio route refuses it.
        assertEquals(400, ada.bytes("/api/attachments/${ada.attach(ws, Triple("red.png", "image/png", PNG)).single()}/audio").statusCode())
    }

    @Test
    fun `speech of a text comes back as a WAV whose transcription reads the text back`() {
        val ada = Person("ada")
        val (ws, _) = chat(ada)
        val spoken = ada.bytes("/api/workspaces/$ws/speech", mapOf("text" to "Hello there, voice!"))
        assertEquals(200, spoken.statusCode(), String(spoken.body()))
        // A WAV file opens with "RIFF".
        assertEquals("RIFF", String(spoken.body(), 0, 4))
        val heard = ada.upload("/api/workspaces/$ws/transcription", "audio", Triple("speech.wav", "audio/wav", spoken.body()))
        // Transcribing the speech returns the exact text that was sent.
        assertEquals("Hello there, voice!", json.readTree(heard.body()).path("text").asString())
        // Blank text is refused.
        assertEquals(400, ada.bytes("/api/workspaces/$ws/speech", mapOf("text" to " ")).statusCode())
    }

    @Test
    fun `an issue file for a wrong comment, a missing issue or a missing file answers 404 with its code`() {
        val ada = Person("ada")
        val ws = ada.graphql("mutation { createWorkspace(input: {name: \"Issue files ${System.nanoTime()}\"}) { id } }").path("data").path("createWorkspace").path("id").asString()
        val issue = ada.graphql("mutation(\$w: ID!) { createIssue(workspaceId: \$w, input: {title: \"Crash\"}) { id } }", mapOf("w" to ws))
            .path("data").path("createIssue").path("id").asString()
        val file = Triple("trace.txt", "text/plain", "boom".toByteArray())
        // Id 999999 is taken not to exist, for a comment, an issue and an issue file alike.
        val answers = listOf(
            ada.upload("/api/issues/$issue/attachments?commentId=999999", "file", file),
            ada.upload("/api/issues/999999/attachments", "file", file),
        ).map { it.statusCode() to json.readTree(it.body()).path("code").asString() } +
            ada.bytes("/api/issue-attachments/999999").let { it.statusCode() to json.readTree(it.body()).path("code").asString() }
        assertEquals(listOf(404 to "IssueCommentNotFound", 404 to "IssueNotFound", 404 to "IssueAttachmentNotFound"), answers)
    }

    companion object {
        /** A red picture of two by two pixels. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==",
        )

        /** Four notes of a piano, one track. */
        val MIDI: ByteArray = java.util.Base64.getDecoder().decode(
            "TVRoZAAAAAYAAAABAeBNVHJrAAAAMgD/UQMHoSAAwAAAkDxkg2CAPAAAkEBkg2CAQAAAkENkg2CAQwAAkEhkg2CASAAA/y8A",
        )

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // A fresh temporary directory holds this context's data, so uploads from earlier runs
            // are never seen.
            val data = Files.createTempDirectory("orknux-attachments")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
