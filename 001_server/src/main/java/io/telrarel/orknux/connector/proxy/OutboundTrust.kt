package io.telrarel.orknux.connector.proxy

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.springframework.stereotype.Component

/**
 * The certificates the server trusts when it calls out: the JDK's own authorities. Every outbound
 * client takes its TLS context from here, so they all trust the same set.
 */
@Component
class OutboundTrust {

    /** The trust manager over the JDK's default trust store. */
    fun trustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null key store makes the factory load the JDK's default trust store.
        factory.init(null as KeyStore?)
        // first() throws when the factory offers no X509 trust manager.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /** A TLS context that trusts what [trustManager] trusts. */
    fun sslContext(): SSLContext =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager()), null) }
}
