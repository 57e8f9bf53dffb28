package io.telrarel.orknux.server.update

import org.springframework.data.jpa.repository.JpaRepository

interface ServerReleaseDownloadRepository : JpaRepository<ServerReleaseDownload, Long> {
    /**
     * Highest id first; every row, unpaged.
     */
    fun findAllByOrderByIdDesc(): List<ServerReleaseDownload>
}
