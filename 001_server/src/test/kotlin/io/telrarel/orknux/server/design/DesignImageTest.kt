package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.model.ModelStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import javax.imageio.ImageIO
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode

/** Design's pictures from the server's start: drawn, changed under a mask, upscaled and harmonized through the queue, and kept. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DesignImageTest {

    @LocalServerPort var port = 0

    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    private val job = "id status reason prompt sourceId ahead progress secondsLeft typicalSeconds image { id versionOf filename url catalogName drawnWith { model drawnBy } }"

    /**
     * Each model gets its own provider, named after its type and kind. negative sets
     * takesNegativePrompt.
     */
    private fun Caller.model(ws: Long, type: String, kind: String, called: String, negative: Boolean = false, endpoint: String = ModelStandIn.endpoint): String {
        val provider = graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"$type $kind\", type: $type, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to endpoint)).path("createModelProvider").path("id").asString()
        val model = graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"$kind $type\", modelId: \"$called\", kind: $kind, takesNegativePrompt: $negative}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        return model
    }

    /** The job [id] once it has left the queue. */
    private fun Caller.finished(ws: Long, id: String): JsonNode {
        // Polls up to 120 times, 250 ms apart, which is about 30 seconds before the test fails.
        repeat(120) {
            val read = graphql("query(\$w: ID!, \$id: ID!) { designImageJob(workspaceId: \$w, id: \$id) { $job } }", mapOf("w" to ws, "id" to id)).path("designImageJob")
            // Any status other than QUEUED or DRAWING ends the wait, including STOPPED, so callers
            // check the status themselves.
            if (read.path("status").asString() !in setOf("QUEUED", "DRAWING")) return read
            Thread.sleep(250)
        }
        error("Job $id was never drawn")
    }

    private fun picture(http: HttpClient, url: String): BufferedImage =
        ImageIO.read(http.send(HttpRequest.newBuilder(URI("http://localhost:$port$url")).build(), HttpResponse.BodyHandlers.ofByteArray()).body().inputStream())

    @Test
    fun `a picture is drawn, changed under a mask, upscaled, harmonized, kept and its jobs listed`() {
        val ada = ada()
        val ws = ada.graphql("mutation { createWorkspace(input: {name: \"Pictures ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asLong()
        // An OpenAI image model draws through the images call; the WebUI's upscale model is named after its upscaler.
        val drawer = ada.model(ws, "OPENAI", "IMAGE", "tiny-chat")
        val webUi = ada.model(ws, "STABLE_DIFFUSION_WEBUI", "UPSCALE", "Lanczos")
        // Pictures are fetched outside Caller, so this client signs in on its own and keeps the
        // session cookie in its CookieManager.
        val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()
        http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/session")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"ada\",\"password\":\"ada-password\"}")).build(), HttpResponse.BodyHandlers.discarding())

        // The drawer was made without takesNegativePrompt, so a negative prompt is refused.
        assertEquals("DesignImageRefused", ada.graphql("mutation(\$w: ID!, \$m: ID!) { queueDesignImage(input: {workspaceId: \$w, modelId: \$m, prompt: \"a cat\", negativePrompt: \"dogs\"}) { id } }",
            mapOf("w" to ws, "m" to drawer)).path("error").asString())

        val queued = ada.graphql("mutation(\$w: ID!, \$m: ID!) { queueDesignImage(input: {workspaceId: \$w, modelId: \$m, prompt: \"red fox in snow\", size: \"64x48\"}) { $job } }",
            mapOf("w" to ws, "m" to drawer)).path("queueDesignImage")
        val drawn = ada.finished(ws, queued.path("id").asString())
        assertEquals("DRAWN", drawn.path("status").asString(), drawn.toString())
        val image = drawn.path("image")
        val id = image.path("id").asString()
        // A new picture goes to the General catalog and is credited to the signed-in user and to
        // the model's name, "IMAGE OPENAI", which the model helper built.
        assertEquals("General|ada|IMAGE OPENAI", "${image.path("catalogName").asString()}|${image.path("drawnWith").path("drawnBy").asString()}|${image.path("drawnWith").path("model").asString()}")
        val first = picture(http, image.path("url").asString())
        // The size "64x48" gives a width of 64 and a height of 48.
        assertEquals(64 to 48, first.width to first.height)

        // The mask lets the left half change: the right half keeps the drawn pixels.
        val mask = BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB).apply { for (x in 32 until 64) for (y in 0 until 48) setRGB(x, y, 0xFF000000.toInt()) }
        val edit = ada.graphql("mutation(\$w: ID!, \$m: ID!, \$i: String!, \$k: String!) { queueDesignImageEdit(input: {workspaceId: \$w, modelId: \$m, imageId: \$i, prompt: \"blue whale\", mask: \$k, feather: 0}) { id } }",
            mapOf("w" to ws, "m" to drawer, "i" to id, "k" to base64(mask))).path("queueDesignImageEdit")
        val changed = ada.finished(ws, edit.path("id").asString())
        // The edit is kept as a version of the first picture, not as a picture of its own.
        assertEquals(id, changed.path("image").path("versionOf").asString(), changed.toString())
        val blended = picture(http, changed.path("image").path("url").asString())
        // (50, 40) lies under the opaque right half and keeps its drawn colour. (2, 2) lies in the
        // open left half and changes. With feather 0 the edge is not blended.
        assertEquals(first.getRGB(50, 40), blended.getRGB(50, 40))
        assertNotEquals(first.getRGB(2, 2), blended.getRGB(2, 2))

        val options = ada.graphql("query(\$w: ID!, \$m: ID!) { designUpscaleAlgorithms(workspaceId: \$w, modelId: \$m) { names preferred } designHarmonizeOptions(workspaceId: \$w, modelId: \$m) { checkpoints preferredCheckpoint } }",
            mapOf("w" to ws, "m" to webUi))
        assertTrue("Lanczos" in options.path("designUpscaleAlgorithms").path("names").values().map { it.asString() }, options.toString())
        assertEquals(2, options.path("designHarmonizeOptions").path("checkpoints").size())

        val upscale = ada.graphql("mutation(\$w: ID!, \$m: ID!, \$i: String!) { queueDesignImageUpscale(input: {workspaceId: \$w, modelId: \$m, imageId: \$i, scale: 2.5}) { id } }",
            mapOf("w" to ws, "m" to webUi, "i" to id)).path("queueDesignImageUpscale")
        val larger = picture(http, ada.finished(ws, upscale.path("id").asString()).path("image").path("url").asString())
        // A scale of 2.5 on 64x48 gives 160x120.
        assertEquals(160 to 120, larger.width to larger.height)

        val harmonize = ada.graphql("mutation(\$w: ID!, \$m: ID!, \$i: String!) { queueDesignImageHarmonize(input: {workspaceId: \$w, modelId: \$m, imageId: \$i, prompt: \"warm light\", strength: 0.5}) { id } }",
            mapOf("w" to ws, "m" to webUi, "i" to id)).path("queueDesignImageHarmonize")
        val harmonized = ada.finished(ws, harmonize.path("id").asString())
        assertEquals("DRAWN", harmonized.path("status").asString(), harmonized.toString())
        // Harmonizing keeps the source's size.
        assertEquals(64 to 48, picture(http, harmonized.path("image").path("url").asString()).let { it.width to it.height })

        // A change made in the editor is kept as a version with its layers.
        val layer = BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB)
        // The first layer has no name and is the picture. The second is a hidden, named layer that
        // is not part of the picture.
        val kept = ada.graphql("mutation(\$w: ID!, \$i: String!, \$p: String!, \$l: String!) { keepDesignImageChange(input: {workspaceId: \$w, imageId: \$i, image: \$p, change: \"cropped nothing\", layers: [{visible: true, picture: true, image: \$p}, {name: \"Notes\", visible: false, picture: false, image: \$l}]}) { status image { id versionOf } } }",
            mapOf("w" to ws, "i" to id, "p" to base64(first), "l" to base64(layer))).path("keepDesignImageChange")
        assertEquals("DRAWN|$id", "${kept.path("status").asString()}|${kept.path("image").path("versionOf").asString()}", kept.toString())
        val layers = ada.graphql("query(\$w: ID!, \$i: String!) { designImageLayers(workspaceId: \$w, imageId: \$i) { name picture url } }", mapOf("w" to ws, "i" to kept.path("image").path("id").asString()))
        // The unnamed layer reads back as an empty name, because asString("") defaults a null or
        // missing name to "".
        assertEquals(listOf("", "Notes"), layers.path("designImageLayers").values().map { it.path("name").asString("") }, layers.toString())

        val history = ada.graphql("query(\$w: ID!, \$i: String!) { designImageHistory(workspaceId: \$w, imageId: \$i) { prompt status } }", mapOf("w" to ws, "i" to id)).path("designImageHistory")
        // The first picture's history holds its versions' prompts and the kept change's text. It
        // is compared as a set, so order is not asserted.
        assertEquals(setOf("blue whale", "red fox in snow", "warm light", "cropped nothing"), history.values().map { it.path("prompt").asString() }.toSet(), history.toString())

        val saved = ada.graphql("mutation(\$w: ID!, \$i: String!) { saveDesignImageVersion(workspaceId: \$w, id: \$i) { id } }", mapOf("w" to ws, "i" to changed.path("image").path("id").asString()))
        // Saving a version answers the id of the picture it came from...
        assertEquals(id, saved.path("saveDesignImageVersion").path("id").asString(), saved.toString())
        // ...and the first picture's own URL now serves the version's pixels.
        assertEquals(blended.getRGB(2, 2), picture(http, image.path("url").asString()).getRGB(2, 2))
    }

    @Test
    fun `a job is stopped and dismissed, a picture imported, and the time left read from the model's past jobs`() {
        val ada = ada()
        val ws = ada.graphql("mutation { createWorkspace(input: {name: \"Queue ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asLong()
        // The slow stand-in works on a picture for a moment, long enough to stop it.
        val drawer = ada.model(ws, "STABLE_DIFFUSION_WEBUI", "IMAGE", "sd15", negative = true, endpoint = ModelStandIn.slowEndpoint)
        // Three drawn jobs give the model past timings for typicalSeconds.
        repeat(3) {
            val id = ada.graphql("mutation(\$w: ID!, \$m: ID!) { queueDesignImage(input: {workspaceId: \$w, modelId: \$m, prompt: \"tree $it\", negativePrompt: \"fog\", size: \"16x16\"}) { id } }",
                mapOf("w" to ws, "m" to drawer)).path("queueDesignImage").path("id").asString()
            assertEquals("DRAWN", ada.finished(ws, id).path("status").asString())
        }
        // Three timed pictures of the model are enough for a typical time.
        val next = ada.graphql("mutation(\$w: ID!, \$m: ID!) { queueDesignImage(input: {workspaceId: \$w, modelId: \$m, prompt: \"tree 4\", size: \"16x16\"}) { id status typicalSeconds } }",
            mapOf("w" to ws, "m" to drawer)).path("queueDesignImage")
        assertTrue(next.path("typicalSeconds").isNumber, next.toString())
        // The job is stopped right after it is queued, while the slow endpoint is still working.
        val stopped = ada.graphql("mutation(\$w: ID!, \$id: ID!) { stopDesignImageJob(workspaceId: \$w, id: \$id) { status } }", mapOf("w" to ws, "id" to next.path("id").asString()))
        assertEquals("STOPPED", stopped.path("stopDesignImageJob").path("status").asString(), stopped.toString())
        val after = ada.finished(ws, next.path("id").asString())
        assertEquals("STOPPED", after.path("status").asString())
        // A stopped job has no image.
        assertTrue(after.path("image").isNull)
        assertTrue(ada.graphql("mutation(\$id: ID!) { dismissDesignImageJob(id: \$id) }", mapOf("id" to next.path("id").asString())).path("dismissDesignImageJob").asBoolean())
        // Once dismissed, the queue is empty, and the three drawn jobs are not listed either.
        assertTrue(ada.graphql("query(\$w: ID!) { designImageQueue(workspaceId: \$w) { id } }", mapOf("w" to ws)).path("designImageQueue").isEmpty)

        val imported = ada.graphql("mutation(\$w: ID!, \$i: String!) { importDesignImage(input: {workspaceId: \$w, image: \$i, name: \"Dot\"}) { id name contentType drawnWith { model } } }",
            mapOf("w" to ws, "i" to WireframeTest.RED_DOT)).path("importDesignImage")
        // An imported picture is credited to the model "Imported" and keeps its PNG type.
        assertEquals("Dot|image/png|Imported", "${imported.path("name").asString()}|${imported.path("contentType").asString()}|${imported.path("drawnWith").path("model").asString()}", imported.toString())
        // The same mutation with this payload and no name is refused.
        assertEquals("DesignImageRefused", ada.graphql("mutation(\$w: ID!) { importDesignImage(input: {workspaceId: \$w, image: \"aGVsbG8=\"}) { id } }", mapOf("w" to ws)).path("error").asString())
    }

    /**
     * Pictures and masks go to the mutations as PNG bytes in base64.
     */
    private fun base64(image: BufferedImage): String =
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            val data = Files.createTempDirectory("orknux-pictures")
            // Each run gets a fresh data directory, so pictures from other runs never mix in.
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
