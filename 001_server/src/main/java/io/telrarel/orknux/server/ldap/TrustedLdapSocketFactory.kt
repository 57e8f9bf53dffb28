package io.telrarel.orknux.server.ldap

import io.telrarel.orknux.connector.proxy.OutboundTrust
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory
import javax.net.ssl.SSLSocketFactory

/**
 * The sockets `ldaps://` connections are opened on, trusting what the server's outbound calls
 * trust ([OutboundTrust]). JNDI makes it by class name through [getDefault], so the trust is
 * handed over statically by [TrustedLdapSockets] before the first connection.
 */
class TrustedLdapSocketFactory(private val delegate: SSLSocketFactory) : SocketFactory() {

    override fun createSocket(): Socket = delegate.createSocket()

    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort)

    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        delegate.createSocket(address, port, localAddress, localPort)

    companion object {
        @Volatile
        private var trust: OutboundTrust? = null

        /** Called by JNDI for each connection; it hides SocketFactory's own on purpose. */
        @Suppress("ACCIDENTAL_OVERRIDE")
        @JvmStatic
        fun getDefault(): SocketFactory = TrustedLdapSocketFactory(
            trust?.sslContext()?.socketFactory ?: SSLSocketFactory.getDefault() as SSLSocketFactory,
        )

        /** Whether any of [urls] is an `ldaps://` one, which needs these sockets. */
        fun wantedFor(urls: List<String>): Boolean = urls.any { it.trim().startsWith("ldaps:", ignoreCase = true) }

        fun trustWith(trust: OutboundTrust) {
            this.trust = trust
        }
    }
}
