package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.plugin.OfferedServerRelease
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.springframework.core.env.Environment
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Fetches server releases in the background: from the release feed (`ORKNUX_RELEASE_FEED`, which gives each
 * release's size and SHA-256) or from a URL. A download resumes where it broke off, tries again after a
 * growing wait, and is checked (size, digest, [ReleaseJarVerifier]) before the store keeps it.
 */
@Service
class ServerReleaseDownloads(
    private val rows: ServerReleaseDownloadRepository,
    private val store: DataFolderReleaseStore,
    private val environment: Environment,
    private val mapper: ObjectMapper,
) {

    /**
     * NORMAL follows redirects except from https to http. Only connecting has a timeout here; each
     * request sets its own.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(CONNECT_SECONDS))
        .build()

    /** Running jobs by download id. */
    private val running = ConcurrentHashMap<Long, Job>()

    /**
     * Unset, or anything but "false" in any case after trimming, counts as on.
     */
    private fun flag(name: String) = environment.getProperty(name, "true").trim().lowercase() != "false"

    fun enabled() = flag("ORKNUX_SELF_UPDATE")

    fun sourceEnabled(source: ServerReleaseSource) = flag(ServerReleaseSourceDisabledException.variableOf(source))

    /** Refuses when updates, or this [source] of them, are turned off. */
    fun requireSource(source: ServerReleaseSource) {
        if (!enabled()) throw ServerUpdatesDisabledException()
        if (!sourceEnabled(source)) throw ServerReleaseSourceDisabledException(source)
    }

    fun feedUrl(): String = environment.getProperty("ORKNUX_RELEASE_FEED", DEFAULT_FEED)

    /**
     * Unset gives 2048; a value that is not a number throws on every call.
     */
    fun maxMb(): Int = environment.getProperty("ORKNUX_SELF_UPDATE_MAX_MB", "2048").toInt()

    /** The pinned release, or null when none is pinned. */
    fun pin(): String? = environment.getProperty(ReleasePin.VARIABLE)?.trim()?.ifEmpty { null }

    private fun limit(): Long = maxMb() * 1024L * 1024L

    /** The releases the feed offers, newest first as it lists them. */
    fun offered(): List<OfferedServerRelease> {
        val uri = URI(feedUrl())
        val response = try {
            client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(READ_SECONDS)).header("Accept", "application/json").build(),
                HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw ServerReleaseFetchFailedException(uri.host, e.message ?: e.javaClass.simpleName)
        }
        // Anything but 200 is a failure, other 2xx included.
        if (response.statusCode() != 200) throw ServerReleaseFetchFailedException(uri.host, "it answered HTTP ${response.statusCode()}")
        return mapper.readValue(response.body(), Array<OfferedServerRelease>::class.java).toList()
    }

    fun all(): List<ServerReleaseDownload> = rows.findAllByOrderByIdDesc()

    fun one(id: Long): ServerReleaseDownload = rows.findById(id).orElseThrow { ServerReleaseDownloadNotFoundException(id) }

    /** Starts fetching release [version] from the feed. */
    fun startOfficial(version: String, activate: Boolean, by: String): ServerReleaseDownload {
        requireSource(ServerReleaseSource.ORKNUX_AI)
        refuseActivationWhenPinned(activate)
        // The feed is asked afresh, so only a version it lists now can start.
        val release = offered().find { it.version == version } ?: throw ServerReleaseNotOfferedException(version)
        // Refused before any bytes move; the run checks again in case the same version is stored
        // meanwhile.
        if (store.byVersion(version) != null) throw ServerReleaseAlreadyStoredException(version)
        // The feed's stated size is checked up front; the byte count is checked again while
        // streaming.
        if (release.size > limit()) throw ServerReleaseTooLargeException(maxMb())
        val uri = URI(release.jarUrl)
        val job = begin(ServerReleaseSource.ORKNUX_AI, version, uri, activate, by)
        val progress = ServerReleaseDownloadsStartOfficialProgress(job)
        // The row returns at once while the virtual thread fetches.
        Thread.ofVirtual().name("release-download-${job.id}").start {
            job.run(uri, release.size, release.sha256, version, progress)
        }
        return job.row
    }

    /** Starts fetching a release jar from [url]; its version is what the jar says. */
    fun startUrl(url: String, activate: Boolean, by: String): ServerReleaseDownload {
        requireSource(ServerReleaseSource.URL)
        refuseActivationWhenPinned(activate)
        val uri = runCatching { URI(url.trim()) }.getOrElse { throw ServerReleaseUrlRefusedException("it is not a URL") }
        // The scheme is compared case-insensitively; a URI without a host is refused.
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrEmpty()) {
            throw ServerReleaseUrlRefusedException("only http and https addresses are fetched")
        }
        val job = begin(ServerReleaseSource.URL, null, uri, activate, by)
        val progress = ServerReleaseDownloadsStartUrlProgress(job)
        Thread.ofVirtual().name("release-download-${job.id}").start {
            job.run(uri, null, null, null, progress)
        }
        return job.row
    }

    /** A pinned installation runs its pin; a download may be stored but not chosen to run. */
    private fun refuseActivationWhenPinned(activate: Boolean) {
        val pin = pin()
        if (activate && pin != null) throw ServerReleasePinnedException(pin)
    }

    private fun begin(source: ServerReleaseSource, version: String?, uri: URI, activate: Boolean, by: String): Job {
        // One download per URL, and per version when it is known, may run at a time.
        running.values.find { it.row.url == uri.toString() || (version != null && it.row.version == version) }
            ?.let { throw ServerReleaseDownloadRunningException(it.id) }
        val row = rows.save(ServerReleaseDownload(source = source, version = version, host = uri.host ?: "", url = uri.toString(),
            activate = activate, startedBy = by))
        // Registered before its thread starts, so run's finally always has an entry to remove.
        return Job(row).also { running[it.id] = it }
    }

    /** One download under way: it keeps its row up to date as the bytes come in. */
    inner class Job(var row: ServerReleaseDownload) {
        /**
         * begin saved the row already, so the id is set.
         */
        val id: Long = row.id!!
        private var savedAt = 0L

        fun progress(progress: DownloadProgress) {
            row.received = progress.received
            row.total = progress.total
            row.bytesPerSecond = progress.bytesPerSecond
            row.attempts = progress.attempts
            row.resumed = progress.resumed
            row.failedInRow = progress.failedInRow
            row.nextAttemptAt = progress.nextAttemptAt
            row.lastError = progress.lastError
            row.state = if (progress.nextAttemptAt != null) ServerReleaseDownloadState.RETRYING else ServerReleaseDownloadState.RUNNING
            val now = System.currentTimeMillis()
            // While bytes flow, the row is saved at most every 500 ms; a scheduled retry is always
            // saved so its wait shows.
            if (progress.nextAttemptAt != null || now - savedAt >= SAVE_MILLIS) {
                savedAt = now
                rows.save(row)
            }
        }

        internal fun run(uri: URI, size: Long?, sha256: String?, version: String?, progress: (DownloadProgress) -> Any?) {
            val part = store.partial("download-$id")
            try {
                val request = DownloadRequest(uri, { emptyMap() }, limit(), { ServerReleaseTooLargeException(maxMb()) },
                    { code, at -> ServerReleaseFetchFailedException(at.host, "it answered HTTP $code") })
                val outcome = download(request, part, progress)
                // The feed's size and digest are checked before the jar is opened. A URL download
                // has neither, so only the jar's own checks apply to it.
                if (size != null && outcome.received != size) {
                    throw ServerReleaseDownloadMismatchException("size", "$size bytes", "${outcome.received} bytes")
                }
                val digest = sha256Of(part)
                // The digest here is lowercase hex, so the feed's value is compared ignoring case.
                if (sha256 != null && !digest.equals(sha256, ignoreCase = true)) {
                    throw ServerReleaseDownloadMismatchException("SHA-256", sha256.lowercase(), digest)
                }
                val verified = ReleaseJarVerifier.verify(part)
                if (version != null && verified.version != version) {
                    throw ServerReleaseDownloadMismatchException("version", version, verified.version)
                }
                // Checked again, because the same version may have been stored while this ran.
                if (store.byVersion(verified.version) != null) throw ServerReleaseAlreadyStoredException(verified.version)
                row.version = verified.version
                row.releaseId = store.store(part, verified, row.source, uri.toString(), digest, row.startedBy)
                finish(ServerReleaseDownloadState.STORED, null)
            } catch (e: Exception) {
                // Every failure, refusals and mismatches included, ends the row FAILED with its
                // message; nothing is rethrown from the thread.
                finish(ServerReleaseDownloadState.FAILED, e.message ?: e.javaClass.simpleName)
            } finally {
                // A stored jar was moved away already; this removes partial or refused bytes.
                Files.deleteIfExists(part)
                running.remove(id)
            }
        }

        private fun finish(state: ServerReleaseDownloadState, failure: String?) {
            row.state = state
            row.failure = failure
            row.nextAttemptAt = null
            row.finishedAt = Instant.now()
            // The saved copy is kept as the row for later saves.
            row = rows.save(row)
        }
    }

    /**
     * Streams [request] into [into], asking for the rest with a `Range` when the connection broke off, and
     * waiting longer after each failure in a row; gives up after [MOST_FAILURES_IN_ROW].
     */
    fun download(request: DownloadRequest, into: Path, progress: (DownloadProgress) -> Any?): DownloadOutcome {
        // Each call starts from an empty file; resuming happens only within this call.
        Files.deleteIfExists(into)
        var received = 0L
        var total: Long? = null
        var attempts = 0
        var resumed = 0
        var failedInRow = 0
        var lastError: String? = null
        val started = System.nanoTime()
        fun report(next: Instant? = null) {
            val seconds = (System.nanoTime() - started) / 1_000_000_000.0
            progress(DownloadProgress(received, total, if (seconds > 0) (received / seconds).toLong() else 0, attempts, resumed, failedInRow, next, lastError))
        }
        while (true) {
            attempts++
            try {
                val builder = HttpRequest.newBuilder(request.start).timeout(Duration.ofSeconds(READ_SECONDS))
                request.headersFor(request.start).forEach { (name, value) -> builder.header(name, value) }
                // The remainder is asked for only once some bytes are held.
                if (received > 0) builder.header("Range", "bytes=$received-")
                val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream())
                val code = response.statusCode()
                val append = when {
                    // 206 counts only when a range was asked. 200 resends everything, so the count
                    // resets and the file is truncated.
                    code == 206 && received > 0 -> true.also { resumed++ }
                    code == 200 -> false.also { received = 0 }
                    else -> {
                        response.body().close()
                        // 5xx and 429 are thrown as I/O failures and retried; other codes throw
                        // what request.refused builds.
                        if (code >= 500 || code == 429) throw IOException("HTTP $code")
                        throw request.refused(code, request.start)
                    }
                }
                val length = response.headers().firstValueAsLong("Content-Length").orElse(-1)
                // The total comes from what follows '/' in Content-Range, so bytes 100-199/500
                // gives 500. A '*' there, or no Content-Range, falls back to received plus
                // Content-Length; with neither, the total is unknown.
                total = response.headers().firstValue("Content-Range").map { it.substringAfter('/').toLongOrNull() }.orElse(null)
                    ?: if (length >= 0) received + length else null
                // An unknown total passes here; the running count is checked after each buffer.
                if ((total ?: 0) > request.limit) {
                    response.body().close()
                    throw request.tooLarge()
                }
                val options = if (append) arrayOf(StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                else arrayOf(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
                response.body().use { input ->
                    Files.newOutputStream(into, *options).use { output ->
                        val buffer = ByteArray(BUFFER)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            received += n
                            if (received > request.limit) throw request.tooLarge()
                            // Each byte read resets the streak, so only failures with no progress
                            // between them count toward giving up.
                            failedInRow = 0
                            report()
                        }
                    }
                }
                // A body shorter than the total counts as a broken connection and is resumed with
                // a Range.
                if (total != null && received < total!!) throw IOException("the connection closed at $received of $total bytes")
                report()
                return DownloadOutcome(received, attempts, resumed)
            } catch (e: IOException) {
                failedInRow++
                lastError = e.message ?: e.javaClass.simpleName
                if (failedInRow >= MOST_FAILURES_IN_ROW) throw ServerReleaseFetchFailedException(request.start.host, lastError!!)
                // Waits of 1, 2, 4 and 8 s follow the first to fourth failures in a row; the fifth
                // gives up.
                val wait = Duration.ofSeconds(1L shl (failedInRow - 1))
                report(Instant.now().plus(wait))
                Thread.sleep(wait)
            }
        }
    }

    private fun sha256Of(file: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(BUFFER)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return java.util.HexFormat.of().formatHex(digest.digest())
    }

    internal fun sha256(file: Path) = sha256Of(file)

    private companion object {
        const val DEFAULT_FEED = "https://releases.example/api/server-releases"
        const val CONNECT_SECONDS = 10L
        const val READ_SECONDS = 60L
        const val SAVE_MILLIS = 500L
        const val BUFFER = 64 * 1024
        const val MOST_FAILURES_IN_ROW = 5
    }
}
