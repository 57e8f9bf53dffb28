package io.telrarel.orknux.server.monitoring

import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.update.ServerReleaseDownloads
import io.telrarel.orknux.server.update.ServerReleaseSource
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import org.springframework.beans.factory.annotation.Value
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Controller

/**
 * Admin > Monitoring: each component the server depends on and whether it is answering, asked afresh on
 * every read: the database, the LDAP directory when one is set, and the release feed when updates come from it.
 */
@Controller
class MonitoringAPI(
    private val access: WorkspaceAccess,
    private val jdbc: JdbcTemplate,
    private val releases: ServerReleaseDownloads,
    @Value("\${spring.ldap.urls:}") private val ldapUrls: String,
) {

    @QueryMapping("monitoringComponents")
    fun components(): List<MonitoredComponentView> {
        access.requireAdmin()
        // The directory and the release feed drop out of the list when they are not set up; the
        // database is always listed.
        return listOfNotNull(database(), directory(), releaseFeed())
    }

    private fun database(): MonitoredComponentView = runCatching {
        // The query is SQLite's own, so it fails on any other database and is reported as not
        // answering.
        val version = jdbc.queryForObject("select sqlite_version()", String::class.java)
        MonitoredComponentView("database", true, "SQLite $version answered.")
    }.getOrElse { MonitoredComponentView("database", false, "The database did not answer: ${it.message}") }

    private fun directory(): MonitoredComponentView? {
        // The setting may list several URLs separated by commas or spaces. Only the first
        // non-blank one is probed, and a blank setting means no directory.
        val url = ldapUrls.split(',', ' ').map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
        val uri = URI(url)
        val port = if (uri.port > 0) uri.port else if (uri.scheme == "ldaps") LDAPS_PORT else LDAP_PORT
        return reach("directory", uri.host, port)
    }

    private fun releaseFeed(): MonitoredComponentView? {
        if (!releases.enabled() || !releases.sourceEnabled(ServerReleaseSource.ORKNUX_AI)) return null
        return runCatching {
            val offered = releases.offered()
            MonitoredComponentView("releaseFeed", true, "${releases.feedUrl()} offers ${offered.size} release(s).")
        }.getOrElse { MonitoredComponentView("releaseFeed", false, it.message ?: it.javaClass.simpleName) }
    }

    /**
     * Any failure, a timeout after 3000 ms included, becomes a row marked not answering rather
     * than an error for the whole query.
     */
    private fun reach(name: String, host: String, port: Int): MonitoredComponentView = runCatching {
        Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_MILLIS) }
        MonitoredComponentView(name, true, "$host:$port accepted a connection.")
    }.getOrElse { MonitoredComponentView(name, false, "$host:$port did not answer: ${it.message}") }

    private companion object {
        const val LDAP_PORT = 389
        const val LDAPS_PORT = 636
        const val CONNECT_MILLIS = 3000
    }
}
