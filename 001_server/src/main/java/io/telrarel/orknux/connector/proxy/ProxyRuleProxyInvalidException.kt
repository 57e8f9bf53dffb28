package io.telrarel.orknux.connector.proxy

/** A proxy rule's proxy must be given as host:port. */
class ProxyRuleProxyInvalidException(val proxy: String) : RuntimeException("\"$proxy\" is not a proxy; give it as host:port.")
