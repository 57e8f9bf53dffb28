package io.telrarel.orknux.server.diagram

import java.net.URI
import java.net.URISyntaxException

/**
 * The place a diagram points at: a file in a GitHub repository, and – when the address carries a line range – the exact
 * lines.
 */
data class DiagramCodeSource(val owner: String, val repo: String, val ref: String, val path: String, val fromLine: Int?, val toLine: Int?) {

  /** The fence name for the file: its extension, or the whole file name when it has none. */
  val language: String
    get() {
      val name = path.substringAfterLast('/')
      val dot = name.lastIndexOf('.')
      // A leading dot counts as no extension, so ".gitignore" gives ".gitignore" and "Main.KT"
      // gives "kt".
      return if (dot > 0) name.substring(dot + 1).lowercase() else name.lowercase()
    }

  companion object {

    private val RANGE = Regex("""^L(\d+)(?:-L?(\d+))?$""", RegexOption.IGNORE_CASE)

    /** The most lines a range may span; a range over more is refused rather than cut. */
    const val MOST_LINES = 2_000

    /** The longest address worth reading, in characters. */
    const val LENGTH = 2_000

    /**
     * The file a GitHub address points at, or null when the string does not point at one.
     *
     * The string has to be an http or https URL on GitHub, it has to name a file at a ref through `/blob/`, and a line
     * range, if there is one, has to be written as `L10` or `L10-L20`. A range nobody can read as a start and an end,
     * or one over [MOST_LINES] lines, is refused rather than guessed at.
     */
    fun of(address: String): DiagramCodeSource? {
      val said = address.trim()
      // The length check runs before URI parsing, so oversized input is never parsed.
      if (said.isEmpty() || said.length > LENGTH) return null

      val uri = try {
        URI(said)
      } catch (e: URISyntaxException) {
        return null
      }
      if (uri.scheme?.lowercase() != "https" && uri.scheme?.lowercase() != "http") return null
      val host = uri.host?.lowercase() ?: return null
      if (host != "github.com" && host != "www.github.com") return null

      val parts = (uri.path ?: "").split('/').filter { it.isNotEmpty() }
      // The path must read owner/repo/blob/ref/file, so "/a/b/blob/main/x.kt" gives ref "main" and
      // path "x.kt"; a ref holding a slash is read as ref plus path.
      if (parts.size < 5 || parts[2] != "blob") return null

      val lines = uri.fragment
      var from: Int? = null
      var to: Int? = null
      if (!lines.isNullOrBlank()) {
        // A fragment that is present but not a range refuses the whole address rather than
        // dropping the lines.
        val bit = RANGE.matchEntire(lines.trim()) ?: return null
        // Line numbers start at 1, and digits too long for an Int are refused, not wrapped.
        val first = bit.groupValues[1].toIntOrNull()?.takeIf { it >= 1 } ?: return null
        // A lone "L7" becomes the range 7 to 7.
        val last = bit.groupValues[2].toIntOrNull() ?: first
        // An inverted range is taken the right way round.
        from = minOf(first, last)
        to = maxOf(first, last)
        // Both ends count, so L1-L2000 is allowed and L1-L2001 is refused.
        if (to - from + 1 > MOST_LINES) return null
      }

      return DiagramCodeSource(parts[0], parts[1].removeSuffix(".git"), parts[3], parts.drop(4).joinToString("/"), from, to)
    }
  }
}
