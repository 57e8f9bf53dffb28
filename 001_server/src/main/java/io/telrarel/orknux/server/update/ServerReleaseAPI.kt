package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.security.WorkspaceAccess
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.springframework.beans.factory.annotation.Value
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.multipart.MultipartFile

/**
 * Server updates for administrators: what runs, what the release feed offers, what is stored, and the
 * downloads and uploads that store more.
 */
@Controller
class ServerReleaseAPI(
    private val access: WorkspaceAccess,
    private val downloads: ServerReleaseDownloads,
    private val store: DataFolderReleaseStore,
    @Value("\${orknux.version:unknown}") private val runningVersion: String,
) {

    /**
     * The floor and pin are read once and used for every stored row.
     */
    @QueryMapping
    fun serverUpdates(): ServerUpdatesView {
        access.requireAdmin()
        val floor = store.schemaFloor()
        val pin = downloads.pin()
        val stored = store.all().map { view(it, floor, pin) }
        val official = downloads.enabled() && downloads.sourceEnabled(ServerReleaseSource.ORKNUX_AI)
        // The feed is asked only when the official source is on. Its failure becomes offeredError
        // instead of failing the query. Null means it was not asked, so offered is false with no
        // error.
        val offered = if (official) runCatching { downloads.offered() } else null
        val pinned = pin?.let { store.byVersion(it) }
        // A pin other than the running version makes the running image not activatable.
        val imageRefusal = pin?.takeIf { it != runningVersion }?.let(::pinnedSentence)
        return ServerUpdatesView(
            enabled = downloads.enabled(),
            runningVersion = runningVersion,
            runningRelease = stored.find { it.running },
            restartable = false,
            offered = offered?.isSuccess == true,
            offeredError = offered?.exceptionOrNull()?.message,
            available = offered?.getOrNull().orEmpty().map { release ->
                OfferedServerReleaseView(release.version, release.publishedAt, release.changelog, release.size, stored.any { it.version == release.version })
            },
            stored = stored,
            kept = stored.size,
            schemaFloor = floor,
            imageVersion = runningVersion,
            imageActivatable = imageRefusal == null,
            imageRefusal = imageRefusal,
            sourceUrl = downloads.feedUrl(),
            officialEnabled = downloads.sourceEnabled(ServerReleaseSource.ORKNUX_AI),
            uploadEnabled = downloads.sourceEnabled(ServerReleaseSource.UPLOAD),
            urlEnabled = downloads.sourceEnabled(ServerReleaseSource.URL),
            maxMb = downloads.maxMb(),
            pin = pin,
            pinRefusal = pin?.let { ReleasePin.refusal(it, pinned?.state, pinned?.failure, pinned?.schemaVersion ?: 0, floor) },
        )
    }

    @QueryMapping
    fun serverReleaseDownloads(): List<ServerReleaseDownloadView> {
        access.requireAdmin()
        return downloads.all().map(ServerReleaseDownloadView::of)
    }

    @QueryMapping
    fun serverReleaseDownload(@Argument id: Long): ServerReleaseDownloadView {
        access.requireAdmin()
        return ServerReleaseDownloadView.of(downloads.one(id))
    }

    /** Fetches release [version] from the release feed. */
    @MutationMapping
    fun downloadServerRelease(@Argument version: String, @Argument activate: Boolean?): ServerReleaseDownloadView {
        access.requireAdmin()
        return ServerReleaseDownloadView.of(downloads.startOfficial(version.trim(), activate ?: false, caller()))
    }

    /** Fetches a release jar from [url]. */
    @MutationMapping
    fun downloadServerReleaseFromUrl(@Argument url: String, @Argument activate: Boolean?): ServerReleaseDownloadView {
        access.requireAdmin()
        return ServerReleaseDownloadView.of(downloads.startUrl(url, activate ?: false, caller()))
    }

    /** Stores an uploaded release jar once its size, version and schema are checked. */
    @PostMapping("/api/server/releases")
    @ResponseBody
    fun upload(@RequestParam("file") file: MultipartFile): StoredServerReleaseView {
        access.requireAdmin()
        downloads.requireSource(ServerReleaseSource.UPLOAD)
        // Checked against the reported size before any copying; 2048 MB gives 2147483648 bytes,
        // and 1024L keeps the product a Long.
        if (file.size > downloads.maxMb() * 1024L * 1024L) throw ServerReleaseTooLargeException(downloads.maxMb())
        // nanoTime gives each upload its own part file.
        val part = store.partial("upload-${System.nanoTime()}")
        try {
            file.inputStream.use { Files.copy(it, part, StandardCopyOption.REPLACE_EXISTING) }
            val verified = ReleaseJarVerifier.verify(part)
            // Checked before storing, since the store would otherwise overwrite the jar kept for
            // that version.
            if (store.byVersion(verified.version) != null) throw ServerReleaseAlreadyStoredException(verified.version)
            val id = store.store(part, verified, ServerReleaseSource.UPLOAD, null, downloads.sha256(part), caller())
            // Read back from the ledger so the view shows the row as stored.
            return view(store.all().first { it.release.id == id }, store.schemaFloor(), downloads.pin())
        } finally {
            // A stored upload was moved away already; this only removes a refused one.
            Files.deleteIfExists(part)
        }
    }

    /**
     * The authenticated user's name, or "unknown" without authentication.
     */
    private fun caller(): String = SecurityContextHolder.getContext().authentication?.name ?: "unknown"

    private fun view(row: DataFolderReleaseStore.StoredRelease, floor: Int, pin: String?): StoredServerReleaseView {
        val release = row.release
        // Running is decided by version string, not by id.
        val running = release.version == runningVersion
        // A pin for another version refuses this release ahead of its own checks; the pinned
        // release still goes through ReleasePin.refusal.
        val refusal = pin?.takeIf { it != release.version }?.let(::pinnedSentence)
            ?: ReleasePin.refusal(release.version, release.state, release.failure, release.schemaVersion, floor)
        return StoredServerReleaseView(
            id = release.id,
            version = release.version,
            source = row.source,
            sourceUrl = row.sourceUrl,
            size = row.size,
            sha256 = release.sha256,
            schemaVersion = release.schemaVersion,
            schemaFloor = row.schemaFloor,
            storedAt = row.storedAt,
            storedBy = row.storedBy,
            state = release.state,
            bootAttempts = release.bootAttempts,
            failure = release.failure,
            heldBack = row.heldBack,
            running = running,
            activatable = !running && refusal == null,
            refusal = refusal,
        )
    }
}
