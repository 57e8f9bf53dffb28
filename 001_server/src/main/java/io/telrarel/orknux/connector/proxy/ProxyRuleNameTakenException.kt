package io.telrarel.orknux.connector.proxy

/** Another proxy rule has this name already. */
class ProxyRuleNameTakenException(val name: String) : RuntimeException("There is a proxy rule called \"$name\" already.")
