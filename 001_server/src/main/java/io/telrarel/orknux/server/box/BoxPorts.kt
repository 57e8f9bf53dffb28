package io.telrarel.orknux.server.box

import io.telrarel.orknux.orkbox.model.PublishedPort
import java.net.URI

internal object BoxPorts {

    /** Hosts that mean "not published beyond the box's own machine". */
    private val LOOPBACK = setOf("127.0.0.1", "::1", "localhost")

    /** Hosts that mean "published on every interface", which is not a place. */
    private val EVERY_INTERFACE = setOf("0.0.0.0", "::", "")

    /**
     * @param box the box the workload ran on. For a remote box, the host is
     *   taken from the address the box was reached on.
     * @param published what the inventory reported.
     */
    fun of(box: KnownBox, published: PublishedPort): BoxPort {
        // A local box always gets `localhost`; only a remote box takes its host from the address
        // it was reached on, so a loopback bind on a remote box points at that remote machine.
        val boxHost = when (box.kind) {
            BoxKind.LOCAL -> "localhost"
            // The host of the address the box was reached on; `localhost`
            // when there is no address or it does not parse to a host.
            BoxKind.REMOTE -> box.row?.address?.let { address ->
                runCatching { URI(address).host }.getOrNull()
            } ?: "localhost"
        }

        // Only loopback binds can produce the note below; every-interface binds are reachable from
        // elsewhere and get none.
        val loopback = published.host in LOOPBACK
        // A specific bound address is used as it is; loopback and
        // every-interface binds point at the box's host instead.
        val host = if (loopback || published.host in EVERY_INTERFACE) boxHost else published.host
        // A literal IPv6 address in a URL is bracketed, or the `:` in it
        // reads as a second port and nothing answers.
        val shown = if (':' in host && !host.startsWith("[")) "[$host]" else host

        return BoxPort(
            container = published.container,
            url = "http://$shown:${published.hostPort}/",
            note = if (loopback && boxHost !in LOOPBACK) {
                "Forwarded on the box machine's loopback only, so it opens there " +
                    "and nowhere else; the box's operator can forward on the " +
                    "network with ORKBOX_PUBLISH_HOST."
            } else {
                // No note when the bind is not loopback, or when the box's own host is loopback
                // too, since the URL then opens where it is read.
                null
            },
        )
    }
}
