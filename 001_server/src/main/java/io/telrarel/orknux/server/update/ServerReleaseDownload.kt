package io.telrarel.orknux.server.update

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant

/**
 * One download of a server release, kept so that an administrator can follow its progress and read why it
 * failed after the fact.
 */
@Entity
@Table(name = "server_release_download")
class ServerReleaseDownload(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long? = null,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) var source: ServerReleaseSource,
    @Column(length = 64) var version: String? = null,
    @Column(nullable = false) var host: String,
    @Column(nullable = false, columnDefinition = "TEXT") var url: String,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) var state: ServerReleaseDownloadState = ServerReleaseDownloadState.RUNNING,
    @Column(nullable = false) var received: Long = 0,
    var total: Long? = null,
    @Column(name = "bytes_per_second", nullable = false) var bytesPerSecond: Long = 0,
    @Column(nullable = false) var attempts: Int = 0,
    @Column(nullable = false) var resumed: Int = 0,
    @Column(name = "failed_in_row", nullable = false) var failedInRow: Int = 0,
    @Column(name = "next_attempt_at") var nextAttemptAt: Instant? = null,
    @Column(name = "last_error", columnDefinition = "TEXT") var lastError: String? = null,
    @Column(nullable = false) var activate: Boolean = false,
    @Column(name = "release_id") var releaseId: Long? = null,
    @Column(columnDefinition = "TEXT") var failure: String? = null,
    @Column(name = "started_by", nullable = false) var startedBy: String,
    @Column(name = "started_at", nullable = false) var startedAt: Instant = Instant.now(),
    @Column(name = "finished_at") var finishedAt: Instant? = null,
)
