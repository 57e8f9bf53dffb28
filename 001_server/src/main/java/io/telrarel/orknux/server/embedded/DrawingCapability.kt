package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.workflow.script.StoredKind
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.util.Base64

/**
 * The visibility flag every drawing tool takes. It is required, so the model
 * decides on each call instead of relying on a default.
 */
val SHOW_PICTURE = EmbeddedParam(
    name = "show",
    type = ValueType.BOOLEAN,
    description = "Decide on every call whether the person should see this picture now. false for a " +
        "draft you will look at first and may draw again: they are not shown it, and its key is still " +
        "answered. true for the one you mean them to see.",
    required = true,
)

/**
 * The shape every drawing tool answers with: the PNG as base64 plus its size and kind.
 * Within a session the image is also stored under a key of its own, so later steps
 * can refer to it by [named] key instead of by its bytes.
 */
fun drawing(
    mapper: ObjectMapper,
    scratch: LlmSessionStore,
    sessionId: Long?,
    named: String,
    png: ByteArray,
    width: Int,
    height: Int,
    kind: String,
): String {
    // The PNG is encoded once and used both in the answer and in the stored value.
    val base64 = Base64.getEncoder().encodeToString(png)
    val answer = linkedMapOf<String, Any?>(
        "picture" to base64,
        "pictureType" to "image/png",
        "width" to width,
        "height" to height,
        "kind" to kind,
    )
    // Without a session nothing is stored, so the answer carries only the inline picture and no
    // contentKey.
    if (sessionId != null) {
        // The nanoTime suffix in base 36 keeps repeated drawings with the same name from
        // overwriting each other in the session.
        val key = "$named.${System.nanoTime().toString(36)}"
        // The stored value is the base64 text written as a JSON string literal, marked binary so
        // readers decode it back to PNG bytes.
        scratch.put(sessionId, key, mapper.writeValueAsString(base64), StoredKind(contentType = "image/png", binary = true))
        answer["contentKey"] = key
        answer["note"] =
            "Pass contentKey to whatever sends, uploads or saves a file. For an HTML page, " +
            "a PDF or an archive, call skill_search with contentKey: the skills say how a key " +
            "is used in each."
    }
    return mapper.writeValueAsString(answer)
}

/**
 * The answer for a vector drawing. Without a session the SVG markup is returned inline;
 * within one it is stored base64-encoded under a key ending in ".svg", and only the key
 * is returned.
 */
fun vectors(
    mapper: ObjectMapper,
    scratch: LlmSessionStore,
    sessionId: Long?,
    named: String,
    svg: String,
    kind: String,
): String {
    // Without a session there is nowhere to keep a key, so the markup itself is the answer.
    if (sessionId == null) return mapper.writeValueAsString(linkedMapOf("svg" to svg, "kind" to kind))
    // The ".svg" ending is kept last so the key still reads as an SVG file name, for example
    // "chart.k3x9z1.svg".
    val key = "$named.${System.nanoTime().toString(36)}.svg"
    scratch.put(
        sessionId, key,
        mapper.writeValueAsString(Base64.getEncoder().encodeToString(svg.toByteArray(Charsets.UTF_8))),
        StoredKind(contentType = "image/svg+xml", binary = true),
    )
    // Unlike the PNG answer, the SVG bytes are left out here; only the key reaches the caller.
    val answer = linkedMapOf<String, Any?>(
        "contentKey" to key,
        "pictureType" to "image/svg+xml",
        "kind" to kind,
        "note" to "Pass contentKey to whatever sends, uploads or saves a file. To put the drawing " +
            "into an HTML page you are writing in a scratchpad, call scratchpad_append with this " +
            "key as key, or scratchpad_replace with it as newKey - the SVG goes in as markup and " +
            "draws in any browser. For pdf_fromHtml, <img src=\"$key\"> works too.",
    )
    return mapper.writeValueAsString(answer)
}

/**
 * Strips JSON quoting from an argument: a JSON string literal becomes its text, anything
 * else is returned trimmed as given. Blank or "null" arguments count as not given.
 */
internal fun unquoted(mapper: ObjectMapper, argument: String?): String? {
    // Null, blank, or the literal text "null" all mean the argument was not given.
    val given = argument?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
    // Input that fails to parse as JSON, or parses to a non-string such as 42, is returned trimmed
    // as given.
    return runCatching { mapper.readTree(given) }.getOrNull()
        ?.takeIf { it.isTextual }
        ?.stringValue()
        ?: given
}
