package io.telrarel.orknux.server.design

/**
 * The text around the first match of [needle] (ignoring case), [width] characters at most, with
 * runs of whitespace as one space; the start of the text when the needle is not in it.
 */
fun documentSnippet(text: String, needle: String, width: Int): String {
    val flat = Regex("\\s+").replace(text, " ").trim()
    val at = if (needle.isBlank()) -1 else flat.indexOf(needle.trim(), ignoreCase = true)
    if (at < 0 || flat.length <= width) return flat.take(width)
    // The match sits about a third of the way in, so some of what leads to it shows.
    val start = (at - (width - needle.length) / 3).coerceIn(0, flat.length - width)
    // Example: width 90, needle of 6 at 200 in 500 characters gives start 172 and window 172–262.
    // The clamp keeps the window inside the text.
    return flat.substring(start, start + width)
}
