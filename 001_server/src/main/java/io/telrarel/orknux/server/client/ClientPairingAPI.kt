/*
 * Provides the GraphQL operations on the signed-in person's own clients. Each operation takes the
 * username from the security context through person() and passes it to ClientPairings. Timestamps
 * are returned as ISO-8601 strings that keep their offset.
 */
package io.telrarel.orknux.server.client

import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import java.time.format.DateTimeFormatter

/**
 * Pairing clients with the server: starting a pairing, listing your
 * paired clients and disconnecting them. The hand-over itself
 * ([ClientPairings.pair]) is done over REST.
 */
@Controller
class ClientPairingAPI(private val pairings: ClientPairings) {

    @MutationMapping
    fun startClientPairing(): ClientPairingCodeView {
        val issued = pairings.start(person())
        return ClientPairingCodeView(issued.code, issued.expiresAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
    }

    @QueryMapping
    fun myClients(): List<ClientCredentialView> = pairings.mine(person()).map {
        ClientCredentialView(
            id = requireNotNull(it.id),
            name = it.name,
            client = it.client,
            createdAt = it.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            lastUsedAt = it.lastUsedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        )
    }

    @MutationMapping
    fun disconnectClient(@Argument id: Long): Boolean = pairings.disconnect(person(), id)

    /**
     * With no authentication, requireNotNull throws IllegalArgumentException with this message, so
     * no operation runs for a null user.
     */
    private fun person(): String =
        requireNotNull(SecurityContextHolder.getContext().authentication?.name) { "Nobody is signed in." }
}
