package io.telrarel.orknux.connector.model

import io.telrarel.orknux.connector.ConnectionKnob
import io.telrarel.orknux.connector.ConnectionTuning
import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Draws pictures with a workspace's image models, through the provider's images API (OpenAI's
 * form): a picture from a prompt (`/images/generations`), or a picture changed where its mask
 * says (`/images/edits`); a Stable Diffusion WebUI through its `txt2img` and `img2img`. A provider
 * that answers with a link has it fetched, within the tuned time.
 */
@Service
class ModelImageClient(
    private val models: LlmModelRepository,
    private val providers: ModelProviderRepository,
    private val limits: ModelCallLimits,
    private val router: ProxyRouter,
    private val json: ObjectMapper,
    private val tuning: ConnectionTuning,
) {
    /**
     * The outcome of a drawing. Every failure, including a provider that cannot be reached, comes
     * back as a Failed reason, so neither draw nor edit throws for a bad call.
     */
    sealed interface Drawn {
        class Picture(val bytes: ByteArray, val contentType: String) : Drawn
        data class Failed(val reason: String) : Drawn
    }

    /** A picture of [prompt] drawn by [modelId]; the size, quality and style are passed where given. */
    fun draw(modelId: Long, prompt: String, size: String?, quality: String?, style: String?, negativePrompt: String?): Drawn {
        // The refusal lambda is inlined, so its return leaves draw itself with the Failed reason.
        val (model, provider) = imageModel(modelId) { return Drawn.Failed(it) }
        if (provider.type == ProviderType.STABLE_DIFFUSION_WEBUI) {
            val asked = json.createObjectNode().put("prompt", prompt).put("negative_prompt", negativePrompt.orEmpty())
            // For example, "1024x768" becomes width 1024 and height 768. A size that is not two
            // whole numbers is left out, and the WebUI uses its own default.
            size?.split('x')?.mapNotNull { it.trim().toIntOrNull() }?.takeIf { it.size == 2 }?.let { asked.put("width", it[0]).put("height", it[1]) }
            return webUi(model, provider, "/sdapi/v1/txt2img", asked)
        }
        // One picture is asked for, inline as base64. A provider that answers with a link instead
        // is still handled in answered.
        val asked = json.createObjectNode()
            .put("model", model.modelId)
            .put("prompt", prompt)
            .put("n", 1)
            .put("response_format", "b64_json")
        size?.let { asked.put("size", it) }
        quality?.let { asked.put("quality", it) }
        style?.let { asked.put("style", it) }
        negativePrompt?.let { asked.put("negative_prompt", it) }
        return answered(model, provider, "/images/generations", "application/json", json.writeValueAsBytes(asked))
    }

    /**
     * [image] redrawn by [modelId] after [prompt] where [mask] is transparent; the mask is turned
     * to white-for-change where the model reads it that way ([EditMask.WHITE]).
     */
    fun edit(modelId: Long, prompt: String, image: ByteArray, mask: ByteArray, negativePrompt: String?): Drawn {
        val (model, provider) = imageModel(modelId) { return Drawn.Failed(it) }
        if (provider.type == ProviderType.STABLE_DIFFUSION_WEBUI) {
            // The WebUI always gets a white-for-change mask, whatever the model's editMask says.
            val white = whiteForChange(mask) ?: return Drawn.Failed("The mask could not be read.")
            val asked = json.createObjectNode().put("prompt", prompt).put("negative_prompt", negativePrompt.orEmpty())
                .put("mask", Base64.getEncoder().encodeToString(white)).put("inpainting_fill", 1)
            asked.putArray("init_images").add(Base64.getEncoder().encodeToString(image))
            return webUi(model, provider, "/sdapi/v1/img2img", asked)
        }
        // The boundary must not appear inside any part's bytes. The clock value makes a clash with
        // the prompt or the pictures unlikely.
        val boundary = "orknux-${System.nanoTime()}"
        val body = ByteArrayOutputStream()
        // Each part is written as the boundary line, its headers, a blank line, the content, then
        // CRLF. The closing "--boundary--" is written once, after the last part.
        fun part(head: String, content: ByteArray) {
            body.write("--$boundary\r\n$head\r\n\r\n".toByteArray())
            body.write(content)
            body.write("\r\n".toByteArray())
        }
        part("Content-Disposition: form-data; name=\"model\"", model.modelId.toByteArray())
        part("Content-Disposition: form-data; name=\"prompt\"", prompt.toByteArray())
        part("Content-Disposition: form-data; name=\"response_format\"", "b64_json".toByteArray())
        negativePrompt?.let { part("Content-Disposition: form-data; name=\"negative_prompt\"", it.toByteArray()) }
        part("Content-Disposition: form-data; name=\"image\"; filename=\"image.png\"\r\nContent-Type: image/png", image)
        // If the mask cannot be read, the parts already written are dropped and nothing is sent.
        val sent = if (model.editMask == EditMask.WHITE) whiteForChange(mask) ?: return Drawn.Failed("The mask could not be read.") else mask
        part("Content-Disposition: form-data; name=\"mask\"; filename=\"mask.png\"\r\nContent-Type: image/png", sent)
        body.write("--$boundary--\r\n".toByteArray())
        return answered(model, provider, "/images/edits", "multipart/form-data; boundary=$boundary", body.toByteArray())
    }

    /**
     * The checks run in this order: missing model, missing provider, disabled, not an image model.
     * The first one that fails gives the reason.
     */
    private inline fun imageModel(modelId: Long, refuse: (String) -> Nothing): Pair<LlmModel, ModelProvider> {
        val model = models.findByIdOrNull(modelId) ?: refuse("There is no model $modelId.")
        val provider = providers.findByIdOrNull(model.providerId) ?: refuse("${model.name} has no provider.")
        if (!model.enabled) refuse("${model.name} is not enabled.")
        if (model.kind != ModelKind.IMAGE) refuse("${model.name} is not an image model.")
        return model to provider
    }

    /** A Stable Diffusion WebUI's call, at its own root rather than under `/v1`; its first picture. */
    private fun webUi(model: LlmModel, provider: ModelProvider, path: String, asked: tools.jackson.databind.node.ObjectNode): Drawn {
        // The model's own limit in minutes wins over the default answer limit.
        val limit = model.answerLimitMinutes?.let { Duration.ofMinutes(it.toLong()) } ?: limits.answer()
        val builder = HttpRequest.newBuilder(URI.create(provider.endpoint.trim().trimEnd('/').removeSuffix("/v1") + path))
        // The key is sent only for bearer auth and only when it is not blank.
        provider.secret?.takeIf { it.isNotBlank() && provider.authMethod == ProviderAuthMethod.BEARER }?.let { builder.header("Authorization", "Bearer $it") }
        val response = try {
            router.client().send(
                router.authorized(builder.header("Content-Type", "application/json").timeout(limit).POST(HttpRequest.BodyPublishers.ofByteArray(json.writeValueAsBytes(asked))).build()),
                HttpResponse.BodyHandlers.ofString(),
            )
        } catch (failure: Exception) {
            return Drawn.Failed("${provider.name} could not be reached: ${failure.message ?: failure}")
        }
        if (response.statusCode() != 200) return Drawn.Failed("${provider.name} refused the picture (${response.statusCode()}): ${response.body().take(300)}")
        // A missing or empty "images" gives a missing node, not null, so the isString check is
        // what turns it into "no picture".
        val encoded = runCatching { json.readTree(response.body()).path("images").path(0) }.getOrNull()?.takeIf { it.isString }
            ?: return Drawn.Failed("${provider.name} answered no picture.")
        // The text after a "base64," data-URL prefix is decoded. A string with no prefix is
        // decoded whole.
        val bytes = runCatching { Base64.getDecoder().decode(encoded.asString().substringAfter("base64,")) }.getOrNull()
            ?: return Drawn.Failed("${provider.name} answered a picture that could not be read.")
        return Drawn.Picture(bytes, typeOf(bytes))
    }

    private fun answered(model: LlmModel, provider: ModelProvider, path: String, type: String, body: ByteArray): Drawn {
        val limit = model.answerLimitMinutes?.let { Duration.ofMinutes(it.toLong()) } ?: limits.answer()
        val request = router.authorized(
            ProviderRequests.builder(provider, path)
                .header("Content-Type", type)
                .timeout(limit)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build(),
        )
        val response = try {
            router.client().send(request, HttpResponse.BodyHandlers.ofString())
        } catch (failure: Exception) {
            return Drawn.Failed("${provider.name} could not be reached: ${failure.message ?: failure}")
        }
        if (response.statusCode() != 200) {
            return Drawn.Failed("${provider.name} refused the picture (${response.statusCode()}): ${response.body().take(300)}")
        }
        // Only unparseable JSON gives null here. A missing "data" falls through to the b64_json
        // and url checks and ends as "no picture".
        val first = runCatching { json.readTree(response.body()).path("data").path(0) }.getOrNull()
            ?: return Drawn.Failed("${provider.name} answered something that is not a picture.")
        first.path("b64_json").takeIf { it.isString }?.let { encoded ->
            val bytes = runCatching { Base64.getDecoder().decode(encoded.asString()) }.getOrNull()
                ?: return Drawn.Failed("${provider.name} answered a picture that could not be read.")
            return Drawn.Picture(bytes, typeOf(bytes))
        }
        // There is no inline picture, so the first entry's link is fetched instead.
        val link = first.path("url").takeIf { it.isString }?.asString()
            ?: return Drawn.Failed("${provider.name} answered no picture.")
        return fetched(provider, link)
    }

    /** The picture at [link], collected within the tuned time. */
    private fun fetched(provider: ModelProvider, link: String): Drawn {
        // The fetch has its own tuned time, separate from the answer limit the drawing had.
        val seconds = tuning.valueOf(ConnectionKnob.IMAGE_FETCH_SECONDS).toLong()
        val request = runCatching { HttpRequest.newBuilder(URI.create(link)).timeout(Duration.ofSeconds(seconds)).GET().build() }
            .getOrElse { return Drawn.Failed("${provider.name} answered a link that is not one: $link") }
        val response = try {
            router.client().send(router.authorized(request), HttpResponse.BodyHandlers.ofByteArray())
        } catch (failure: Exception) {
            return Drawn.Failed("The picture could not be collected from ${provider.name}: ${failure.message ?: failure}")
        }
        if (response.statusCode() != 200) return Drawn.Failed("The picture could not be collected from ${provider.name} (${response.statusCode()}).")
        return Drawn.Picture(response.body(), typeOf(response.body()))
    }

    /**
     * Only the JPEG start bytes FF D8 are recognised. Every other payload is labelled PNG,
     * whatever it really is.
     */
    private fun typeOf(bytes: ByteArray): String =
        if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) "image/jpeg" else "image/png"

    /** The editor's mask (transparent where to change) as a black picture, white where to change. */
    private fun whiteForChange(mask: ByteArray): ByteArray? {
        // ImageIO.read gives null for a format it cannot read. runCatching covers a read that
        // throws.
        val read = runCatching { ImageIO.read(mask.inputStream()) }.getOrNull() ?: return null
        val out = BufferedImage(read.width, read.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until read.height) for (x in 0 until read.width) {
            // Alpha below 128 turns white, and everything else turns black. For example, alpha 0
            // gives white and alpha 200 gives black. The RGB output keeps no alpha.
            out.setRGB(x, y, if ((read.getRGB(x, y) ushr 24) < 128) 0xFFFFFF else 0)
        }
        return ByteArrayOutputStream().use { ImageIO.write(out, "png", it); it.toByteArray() }
    }
}
