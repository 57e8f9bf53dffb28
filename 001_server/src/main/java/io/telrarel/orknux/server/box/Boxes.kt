package io.telrarel.orknux.server.box

import io.telrarel.orknux.connector.connection.ConnectionProbe
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import java.net.URI
import java.net.http.HttpClient
import java.time.Duration

/**
 * Every box this server knows: the local one, while it is enabled, and the remote ones
 * registered in `tin`, with the clients that reach them and who may use them. An agent may use a
 * box whose label it holds.
 */
@Service
class Boxes internal constructor(
    private val local: LocalBox,
    private val rows: BoxRepository,
    private val agents: AgentRepository,
    private val settings: BoxSettings,
    private val probe: ConnectionProbe,
) {
    /**
     * One client serves every remote box. Connecting gives up after ten seconds, while each
     * request's timeout is set per RemoteBoxClient.
     */
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /** The local box first, then the registered ones by name. */
    fun all(): List<KnownBox> = listOfNotNull(localBox()) + rows.findAllByOrderByNameAsc().map(::known)

    /**
     * LOCAL_BOX_ID is matched before any parsing. Any other id that is not a number, or that names
     * no row, gives null.
     */
    fun byId(id: String): KnownBox? =
        if (id == LOCAL_BOX_ID) localBox() else id.toLongOrNull()?.let(rows::findByIdOrNull)?.let(::known)

    /** A client onto [box]; the local box is started when it is not running. */
    fun client(box: KnownBox): BoxClient = box.row?.let(::remote) ?: local.client()

    /** A client onto [box] when it is running; a remote box counts as running. */
    fun clientIfRunning(box: KnownBox): BoxClient? = box.row?.let(::remote) ?: local.runningClient()

    fun remote(row: Box): RemoteBoxClient = remote(row.address, row.token)

    /**
     * The request timeout is read from the settings each time a client is made, so a changed value
     * applies only to clients made afterwards.
     */
    fun remote(address: String, token: String?): RemoteBoxClient =
        RemoteBoxClient(address, token, http, Duration.ofSeconds(settings.requestTimeoutSeconds().toLong()), probe::vet)

    /**
     * How the box's sessions are used now and how many it takes; null when it can't be asked. A
     * local box that is not running has none in use.
     */
    fun capacity(box: KnownBox): BoxCapacity? = runCatching {
        // A local box that is not running reports nothing in use, with the local maximum. Any
        // failure in asking a running box turns into null through runCatching.
        val client = clientIfRunning(box) ?: return BoxCapacity(0, 0, settings.localMaxSessions())
        val ready = client.sessions("ready")
        // A ready session counts as busy while at least one execution runs in it. For example, 5
        // ready with 2 running gives BoxCapacity(2, 3, max).
        val busy = ready.count { it.executions.running > 0 }
        BoxCapacity(busy, ready.size - busy, client.info().maxSessions)
    }.getOrNull()

    /** The box labels [agent] holds as stored now, not as it was read earlier. */
    fun labelsNow(agent: Agent): List<String> =
        (agent.id?.let(agents::findByIdOrNull) ?: agent).boxLabels.toList()

    fun usableBy(agent: Agent): List<KnownBox> {
        val labels = labelsNow(agent)
        // A box without a label is never usable by any agent.
        return all().filter { it.label != null && it.label in labels }
    }

    /**
     * Whether [agent] may use a session on [box] that the agent [openerId] opened: both must still
     * hold the box's label.
     */
    fun mayUseSession(agent: Agent, box: KnownBox, openerId: Long?): Boolean {
        if (box.label == null || box.label !in labelsNow(agent)) return false
        // The opener's labels matter only when another agent opened the session. An opener that is
        // no longer stored does not block use.
        if (openerId == null || openerId == agent.id) return true
        val opener = agents.findByIdOrNull(openerId) ?: return true
        return box.label in opener.boxLabels
    }

    /**
     * The local box's label is its name, so an agent reaches it by holding that name as a label.
     */
    private fun localBox(): KnownBox? =
        if (local.enabled()) KnownBox(LOCAL_BOX_ID, LOCAL_BOX_NAME, BoxKind.LOCAL, LOCAL_BOX_NAME) else null

    /**
     * A row read from the repository carries an id; an unsaved row would throw here.
     */
    private fun known(row: Box) = KnownBox(requireNotNull(row.id).toString(), row.name, BoxKind.REMOTE, row.label, row)

    companion object {
        /** [address] as an absolute http(s) address without a trailing slash, or null when it is not one. */
        fun normalisedAddress(address: String): String? {
            val given = address.trim().trimEnd('/')
            val uri = runCatching { URI(given) }.getOrNull() ?: return null
            // The scheme is compared case-insensitively. An address without a host, such as a
            // relative one, is refused.
            if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank()) return null
            return given
        }
    }
}
