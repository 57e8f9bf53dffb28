package io.telrarel.orknux.server.security

import io.telrarel.orknux.connector.connection.ConnectionProbe
import org.springframework.stereotype.Component
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpHeaders
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets

@Component
class GuardedFetch(private val probe: ConnectionProbe) {

  /** What an online read came back with — or refused to fetch, or answered with more than the caller will hold. */
  sealed interface Fetched {
    /** Got an answer; [text] is the body in the charset the server named, UTF-8 when it named none. When the read is
     * cut at a caller's want, [bytes] stop there and [cut] says so — the rest was not read, so its length is not
     * known. */
    data class Answered(
      val status: Int,
      val headers: HttpHeaders,
      val bytes: ByteArray,
      val uri: URI,
      val cut: Boolean = false,
    ) : Fetched {
      fun text(): String = String(bytes, charsetOf(headers))
    }

    /** Off-limits or gone beyond what a redirect may carry, with [why] saying which. */
    data class Refused(val why: String) : Fetched

    /** More than [most] came back, so the rest was not read at all rather than held. */
    data class TooLarge(val most: Long) : Fetched
  }

  /** Why [uri] may not be fetched, led by its host — or null when it may be. */
  fun refusalFor(uri: URI): String? = probe.vet(uri.toString())?.let { "${uri.host}: $it" }

  /**
   * Sends [request]. The uri may point anywhere, so no hop is trusted because an earlier one was: every hop is
   * vetted the way the first one is, and at most [MOST_HOPS] redirects are followed when [followRedirects] is set.
   * Only a 303, or a 301 or 302 of anything but GET or HEAD, changes the method to GET. A redirect from https to
   * anything else is refused.
   *
   * No more than [most] bytes of the body are read; with [cutLong] the cut body is answered, otherwise
   * [Fetched.TooLarge].
   */
  fun fetch(
    client: HttpClient,
    request: HttpRequest,
    most: Long,
    followRedirects: Boolean,
    prepare: (HttpRequest) -> HttpRequest = { it },
    cutLong: Boolean = false,
  ): Fetched {
    var current = request
    // One pass for the first request plus up to MOST_HOPS redirects; a sixth redirect falls
    // through to the refusal below.
    repeat(MOST_HOPS + 1) {
      // Vetted on every pass, so a redirect cannot reach an address the first request would have
      // been refused.
      probe.vet(current.uri().toString())?.let { return Fetched.Refused("${current.uri().host}: $it") }
      val answered = client.send(prepare(current), HttpResponse.BodyHandlers.ofInputStream())
      val status = answered.statusCode()
      val location = answered.headers().firstValue("location").orElse(null)
      // Without a Location header even a redirect status is answered as it stands.
      if (!followRedirects || status !in REDIRECTS || location == null) {
        val (bytes, over) = answered.body().use { read(it, most) }
        if (over && !cutLong) return Fetched.TooLarge(most)
        return Fetched.Answered(status, answered.headers(), bytes, current.uri(), over)
      }
      // A redirect's body is never read; closing it frees the connection before the next hop is
      // sent.
      answered.body().close()
      val next =
        runCatching { current.uri().resolve(location.trim()) }.getOrNull()
          ?: return Fetched.Refused("it redirected to \"$location\", which is not an address")
      // Never down to a plain address from one that was secure.
      if (current.uri().scheme.equals("https", ignoreCase = true) &&
        !next.scheme.equals("https", ignoreCase = true)
      )
        return Fetched.Refused("it redirected from https to ${next.scheme}, which is not followed")
      current = redirected(current, next, status)
    }
    return Fetched.Refused("it redirected more than $MOST_HOPS times")
  }

  /** The request a redirect becomes. Only a hop to another host or port sheds the credential headers; a 303, or a
   * 301 or 302 of anything but GET or HEAD, becomes a GET. */
  private fun redirected(previous: HttpRequest, next: URI, status: Int): HttpRequest {
    val sameAuthority =
      previous.uri().host.equals(next.host, ignoreCase = true) && previous.uri().port == next.port
    val builder =
      HttpRequest.newBuilder(previous) { name, _ ->
        sameAuthority || name.lowercase() !in CREDENTIALS
      }.uri(next)
    when {
      status == 303 -> builder.GET()
      // 307 and 308 match neither branch and keep the method and body unchanged.
      status == 301 || status == 302 -> if (previous.method() !in setOf("GET", "HEAD")) builder.GET()
    }
    return builder.build()
  }

  companion object {
    /** Hops followed before giving up. */
    const val MOST_HOPS = 5

    /**
     * Only these codes are followed; 300 and 304 are answered as they are.
     */
    private val REDIRECTS = setOf(301, 302, 303, 307, 308)

    /** Headers that must not follow a hop to another host. */
    private val CREDENTIALS = setOf("authorization", "cookie", "proxy-authorization", "api-key", "x-api-key")

    /** Reads a body off the wire, but keeps no more than [asked] bytes of it; the flag says whether the stream
     * went on past that. */
    fun read(stream: java.io.InputStream, asked: Long): Pair<ByteArray, Boolean> {
      // With asked = Long.MAX_VALUE the ceiling is Int.MAX_VALUE - 8, so the Int conversion below
      // cannot overflow.
      val ceiling = asked.coerceAtMost((Int.MAX_VALUE - 8).toLong()) // a caller saying "everything" must not overflow it.
      val sink = java.io.ByteArrayOutputStream()
      val buffer = ByteArray(8192)
      var read = 0L
      while (true) {
        val n = stream.read(buffer)
        if (n < 0) break
        // The chunk that crosses the limit is kept only up to it: asked 10, 8 already read, a
        // chunk of 8192 writes 2 bytes and reports the cut. A stream that ends at exactly the
        // limit is not flagged.
        if (read + n > ceiling) {
          sink.write(buffer, 0, (ceiling - read).toInt()) // never more than the limit comes into memory.
          return sink.toByteArray() to true
        }
        read += n
        sink.write(buffer, 0, n)
      }
      return sink.toByteArray() to false
    }

    /** How the body is to be read: the charset named in the Content-Type, or UTF-8 when none is named or the named
     * one is not known. */
    fun charsetOf(headers: HttpHeaders): java.nio.charset.Charset {
      val named =
        headers
          .firstValue("content-type")
          .orElse("")
          .split(';')
          .map(String::trim)
          .firstOrNull { it.startsWith("charset=", ignoreCase = true) }
          ?.substringAfter('=')
          ?.trim('"', ' ')
      // A charset name that is malformed or unsupported makes forName throw, which falls back to
      // UTF-8 rather than failing the read.
      return named?.let { runCatching { java.nio.charset.Charset.forName(it) }.getOrNull() }
        ?: StandardCharsets.UTF_8
    }

  }
}
