package io.telrarel.orknux.server

import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import java.net.InetAddress
import org.springframework.test.context.DynamicPropertyRegistry

/**
 * The directory stand-in's people (stubs/ldap/directory.ldif) served in-process, once for all the
 * tests that sign in: ada administers through the admins group, brian is a developer.
 */
object StandInDirectory {

    /**
     * Lazy, so the directory starts on the first register call and is then shared by every test
     * class in the JVM.
     */
    private val directory by lazy {
        InMemoryDirectoryServer(
            InMemoryDirectoryServerConfig("dc=orknux,dc=test").apply {
                // Port 0 lets the system choose a free port, and register reads it back from
                // listenPort.
                setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null))
                // Without a schema the LDIF entries load unchecked.
                setSchema(null)
            },
        ).apply {
            // The path is resolved against the working directory.
            importFromLDIF(true, "../stubs/ldap/directory.ldif")
            startListening()
        }
    }

    /** Points the server's LDAP sign-in at the directory. */
    fun register(registry: DynamicPropertyRegistry) {
        registry.add("spring.ldap.urls") { "ldap://127.0.0.1:${directory.listenPort}" }
        registry.add("spring.ldap.base") { "dc=orknux,dc=test" }
    }
}
