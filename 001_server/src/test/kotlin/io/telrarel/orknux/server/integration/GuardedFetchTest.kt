package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.ConnectionProbe
import io.telrarel.orknux.connector.proxy.ProxyRouter
import io.telrarel.orknux.server.security.GuardedFetch
import java.net.URI
import java.net.http.HttpRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** A guarded fetch asks ConnectionProbe before it sends, and refuses what the probe refuses. */
class GuardedFetchTest : IntegrationSpringTest() {

    @Autowired lateinit var router: ProxyRouter

    @Autowired lateinit var probe: ConnectionProbe

    @Autowired lateinit var fetch: GuardedFetch

    @Test
    fun `a link-local address is refused with the probe's reason, and one on this machine is fetched`() {
        val address = "http://169.254.169.254/latest/meta-data/"
        // The refusal reads as the host, a colon, then the probe's own reason for the full
        // address. This ties the guard's message to ConnectionProbe.vet.
        val refused = fetch.fetch(router.client(), HttpRequest.newBuilder(URI(address)).build(), 1000, followRedirects = true)
        assertEquals(GuardedFetch.Fetched.Refused("169.254.169.254: ${probe.vet(address)!!}"), refused)
        // A loopback address passes the same guard and gets an answer, so only the link-local
        // address was refused.
        val answered = fetch.fetch(router.client(), HttpRequest.newBuilder(URI("${IntegrationStandIns.slackApi}/auth.test")).build(), 1000, followRedirects = true)
        assertInstanceOf(GuardedFetch.Fetched.Answered::class.java, answered)
    }
}
