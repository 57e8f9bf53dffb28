package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.widget.WidgetView

/**
 * Maps a round's [RoundWatch] callbacks onto events posted to this generation's stream.
 */
fun ChatGeneration.watch(links: ItemLinks): RoundWatch = object : RoundWatch {
    // Each callback posts one event whose name the stream client keys on; note a tool call posts
    // as "call" and its result as "called".
    override fun thinking(text: String) = post("thinking", mapOf("text" to text))
    override fun thought(text: String, millis: Long) = post(
        "thought",
        mapOf("text" to text, "millis" to millis),
    )
    override fun drew(markdown: String) = post("drew", mapOf("markdown" to markdown))
    override fun filed(id: Long, filename: String, contentType: String, sizeBytes: Long) = post(
        "filed",
        mapOf("id" to id.toString(), "filename" to filename, "contentType" to contentType, "sizeBytes" to sizeBytes),
    )
    override fun played(url: String, filename: String, contentType: String) = post(
        "play",
        mapOf("url" to url, "filename" to filename, "contentType" to contentType),
    )
    override fun said(text: String) = post("said", mapOf("text" to text))
    override fun widgets(widgets: List<WidgetView>) = post(
        "widgets",
        mapOf("widgets" to widgets),
    )
    // The tool may be null, and the map keeps that null under "tool" rather than dropping the key.
    override fun writing(tool: String?, chars: Int) = post(
        "writing",
        mapOf("tool" to tool, "chars" to chars),
    )
    // Prompt-reading progress in three counts; cached and processed are sent as given, with no
    // check against total.
    override fun reading(total: Long, cached: Long, processed: Long) = post(
        "reading",
        mapOf("total" to total, "cached" to cached, "processed" to processed),
    )
    override fun called(at: Int, tool: String, arguments: String) = post(
        "call",
        mapOf("at" to at, "tool" to tool, "arguments" to arguments),
    )

    // The link is looked up for every result, failed or not, but only a successful result sends
    // it; a failed one sends null under "link".
    override fun returned(at: Int, result: String, failed: Boolean) {
        // A successful result carries a link to its item; a failed one carries none.
        val link = links.of(result)
        post(
            "called",
            mapOf(
                "at" to at,
                "result" to result,
                "failed" to failed,
                "link" to if (!failed) link else null,
            ),
        )
    }
}

/**
 * Builds a map from the pairs whose value is not null.
 */
private fun mapOfNotNull(vararg fields: Pair<String, Any?>): Map<String, Any> =
    fields.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
