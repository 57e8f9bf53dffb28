package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.interaction.InteractionHandler
import io.telrarel.orknux.server.interaction.InteractionRequest
import org.springframework.stereotype.Component

/**
 * The user's answer to a box-port request: allowing enables the port,
 * any other answer refuses it.
 */
@Component
class BoxPortRequests(private val ports: ExposedPorts) : InteractionHandler {

    /**
     * Requests of this kind are routed to this handler.
     */
    override val kind = KIND

    override fun answered(request: InteractionRequest, option: String, by: String): String {
        // The request's subject is the port row's id; a request without one fails here before any
        // lookup.
        val mapping = ports.find(requireNotNull(request.subjectId))
        // Only the exact "allow" option enables; "reject" or any other string refuses.
        return if (option == ALLOW) ports.enable(mapping, by) else ports.refuse(mapping, by)
    }

    companion object {
        const val KIND = "box.port"
        const val ALLOW = "allow"
        const val REJECT = "reject"
    }
}
