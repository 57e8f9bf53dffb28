package io.telrarel.orknux.server.ldap

import io.telrarel.orknux.connector.proxy.OutboundTrust
import org.springframework.stereotype.Component

/**
 * Wires [TrustedLdapSocketFactory] to the connector's trust store.
 *
 * The factory is instantiated by the LDAP client from its class name, where no
 * bean can be injected, so the trust has to be handed over statically.
 */
@Component
class TrustedLdapSockets(trust: OutboundTrust) {
    /**
     * This runs when the bean is created, so the trust must be set before the first LDAP
     * connection opens a socket.
     */
    init {
        TrustedLdapSocketFactory.trustWith(trust)
    }
}
