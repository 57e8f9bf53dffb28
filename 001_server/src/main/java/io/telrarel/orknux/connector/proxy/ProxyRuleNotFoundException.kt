package io.telrarel.orknux.connector.proxy

/** No proxy rule has this id. */
class ProxyRuleNotFoundException(val id: Long) : RuntimeException("No proxy rule with id $id")
