package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.model.ModelStandIn
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode

/** Design's videos from the server's start: a model's settings, a video made and made larger, stopped, moved, exported and removed. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DesignVideoTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var catalogs: DesignCatalogs

    private val fields = "id status reason width height progressSamplingOnly url posterUrl contentType versionOf upscaledFrom catalogId catalogName"

    private fun Caller.model(ws: Long, type: String, kind: String, called: String, endpoint: String = ModelStandIn.endpoint): String {
        val provider = graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"$type $kind\", type: $type, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to endpoint)).path("createModelProvider").path("id").asString()
        val model = graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"$kind $type\", modelId: \"$called\", kind: $kind}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        return model
    }

    /** The video [id] once it is no longer waiting or being made. */
    private fun Caller.finished(ws: Long, id: String): JsonNode {
        // Polls up to 160 times, 250 ms apart, which is about 40 seconds.
        repeat(160) {
            val read = graphql("query(\$w: ID!, \$id: ID!) { designVideo(workspaceId: \$w, id: \$id) { $fields } }", mapOf("w" to ws, "id" to id)).path("designVideo")
            // Any status other than QUEUED or GENERATING ends the wait, so STOPPED returns too.
            if (read.path("status").asString() !in setOf("QUEUED", "GENERATING")) return read
            Thread.sleep(250)
        }
        error("Video $id was never made")
    }

    @Test
    fun `a video its server has made by the first poll keeps its frames`() {
        val ada = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }
        val ws = ada.graphql("mutation { createWorkspace(input: {name: \"Videos ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asLong()
        // The start of the clip is answered late, once the server has made it.
        val late = ModelStandIn.relay { method, path, _ -> if (method == "POST" && path == "/v1/videos") Thread.sleep(1000) }
        val filmer = ada.model(ws, "STABLE_DIFFUSION_CPP", "VIDEO", "tiny-chat", late)
        val queued = ada.graphql("mutation(\$w: ID!, \$m: ID!) { queueDesignVideo(input: {workspaceId: \$w, modelId: \$m, prompt: \"a fox\", frames: 6, fps: 6, width: 96, height: 64}) { id } }",
            mapOf("w" to ws, "m" to filmer)).path("queueDesignVideo")
        val id = ada.finished(ws, queued.path("id").asString()).path("id").asString()
        val frames = ada.graphql("query(\$w: ID!, \$id: ID!) { designVideo(workspaceId: \$w, id: \$id) { status framesDone framesTotal } }", mapOf("w" to ws, "id" to id)).path("designVideo")
        // All six frames count as done, even though no progress was seen along the way.
        assertEquals("DONE 6 6", "${frames.path("status").asString()} ${frames.path("framesDone").asInt()} ${frames.path("framesTotal").asInt()}", frames.toString())
    }

    @Test
    fun `a video is made from a prompt, made larger, exported, moved, stopped and removed`() {
        val ada = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }
        val ws = ada.graphql("mutation { createWorkspace(input: {name: \"Videos ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asLong()
        val filmer = ada.model(ws, "STABLE_DIFFUSION_CPP", "VIDEO", "tiny-chat")
        val webUi = ada.model(ws, "STABLE_DIFFUSION_WEBUI", "UPSCALE", "Lanczos")
        val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()
        http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/session")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"ada\",\"password\":\"ada-password\"}")).build(), HttpResponse.BodyHandlers.discarding())
        // Downloads use the client holding ada's session cookie.
        fun get(url: String) = http.send(HttpRequest.newBuilder(URI("http://localhost:$port$url")).build(), HttpResponse.BodyHandlers.ofByteArray())

        val settings = ada.graphql("query(\$w: ID!, \$m: ID!) { designVideoSettings(workspaceId: \$w, modelId: \$m) { settings { name kind least most } reason } }",
            mapOf("w" to ws, "m" to filmer)).path("designVideoSettings")
        // The model's server lists 121 as the most frames.
        assertTrue(settings.path("settings").values().any { it.path("name").asString() == "frames" && it.path("most").asString() == "121" }, settings.toString())
        // A setting the model's server does not list is refused before anything is queued.
        assertEquals("DesignVideoSettingNotTaken", ada.graphql("mutation(\$w: ID!, \$m: ID!) { queueDesignVideo(input: {workspaceId: \$w, modelId: \$m, prompt: \"a fox\", size: \"16:9\"}) { id } }",
            mapOf("w" to ws, "m" to filmer)).path("error").asString())

        val queued = ada.graphql("mutation(\$w: ID!, \$m: ID!) { queueDesignVideo(input: {workspaceId: \$w, modelId: \$m, prompt: \"red fox running\", frames: 6, fps: 6, width: 96, height: 64}) { $fields } }",
            mapOf("w" to ws, "m" to filmer)).path("queueDesignVideo")
        val made = ada.finished(ws, queued.path("id").asString())
        // A new video goes to the General catalog, and its progress counts sampling only.
        assertEquals("DONE|true|General", "${made.path("status").asString()}|${made.path("progressSamplingOnly").asBoolean()}|${made.path("catalogName").asString()}", made.toString())
        val id = made.path("id").asString()
        val poster = ImageIO.read(get(made.path("posterUrl").asString()).body().inputStream())
        // The poster has the requested size of 96x64.
        assertEquals(96 to 64, poster.width to poster.height)
        assertEquals(200, get(made.path("url").asString()).statusCode())

        for (format in listOf("GIF", "MP4", "MKV")) {
            val export = ada.graphql("mutation(\$w: ID!, \$id: ID!, \$f: DesignVideoExportFormat!) { exportDesignVideo(workspaceId: \$w, id: \$id, format: \$f) { url contentType sizeBytes } }",
                mapOf("w" to ws, "id" to id, "f" to format)).path("exportDesignVideo")
            val file = get(export.path("url").asString())
            assertEquals(200, file.statusCode(), export.toString())
            // Each export reports a sizeBytes equal to the length of the downloaded file.
            assertEquals(export.path("sizeBytes").asLong(), file.body().size.toLong(), format)
        }

        val upscale = ada.graphql("mutation(\$w: ID!, \$v: ID!, \$m: ID!) { queueDesignVideoUpscale(input: {workspaceId: \$w, videoId: \$v, modelId: \$m, scale: 2.0}) { id } }",
            mapOf("w" to ws, "v" to id, "m" to webUi)).path("queueDesignVideoUpscale")
        val larger = ada.finished(ws, upscale.path("id").asString())
        // A scale of 2.0 on 96x64 gives 192x128. The upscale is a version of the source and comes
        // back as MP4.
        assertEquals("DONE|192|128|$id|video/mp4", "${larger.path("status").asString()}|${larger.path("width").asInt()}|${larger.path("height").asInt()}|${larger.path("versionOf").asString()}|${larger.path("contentType").asString()}", larger.toString())
        assertEquals(192, ImageIO.read(get(larger.path("posterUrl").asString()).body().inputStream()).width)

        // Moving the video moves its upscale too.
        val shelf = requireNotNull(catalogs.create(ws, DesignCatalogKind.VIDEO, "Shelf").id)
        ada.graphql("mutation(\$w: ID!, \$id: ID!, \$c: ID!) { moveDesignVideo(workspaceId: \$w, id: \$id, catalogId: \$c) { id } }", mapOf("w" to ws, "id" to id, "c" to shelf))
        val filed = ada.graphql("query(\$w: ID!, \$c: ID!) { designVideos(workspaceId: \$w, catalogId: \$c) { id } }", mapOf("w" to ws, "c" to shelf)).path("designVideos")
        // Both the source and its upscale are filed in Shelf. The set ignores order.
        assertEquals(setOf(id, larger.path("id").asString()), filed.values().map { it.path("id").asString() }.toSet(), filed.toString())

        // A long clip is stopped while it is made, and then removed.
        val long = ada.graphql("mutation(\$w: ID!, \$m: ID!) { queueDesignVideo(input: {workspaceId: \$w, modelId: \$m, prompt: \"slow tide\", frames: 121, fps: 1}) { id } }",
            mapOf("w" to ws, "m" to filmer)).path("queueDesignVideo").path("id").asString()
        // 121 frames at 1 fps runs long enough for a stop made right after queueing to land
        // mid-way.
        val stopped = ada.graphql("mutation(\$w: ID!, \$id: ID!) { stopDesignVideo(workspaceId: \$w, id: \$id) { status } }", mapOf("w" to ws, "id" to long))
        assertEquals("STOPPED", stopped.path("stopDesignVideo").path("status").asString(), stopped.toString())
        assertEquals("STOPPED", ada.finished(ws, long).path("status").asString())
        // This removes the first video, not the stopped one.
        assertTrue(ada.graphql("mutation(\$w: ID!, \$id: ID!) { removeDesignVideo(workspaceId: \$w, id: \$id) }", mapOf("w" to ws, "id" to id)).path("removeDesignVideo").asBoolean())
        // After removal, the video's file answers 404.
        assertEquals(404, get("/api/design-videos/$id").statusCode())
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            val data = Files.createTempDirectory("orknux-videos")
            // Each run gets a fresh data directory, so videos from other runs never mix in.
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
