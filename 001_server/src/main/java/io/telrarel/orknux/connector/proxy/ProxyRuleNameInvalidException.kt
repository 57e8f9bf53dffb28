package io.telrarel.orknux.connector.proxy

/** A proxy rule needs a name of 1 to 255 characters. */
class ProxyRuleNameInvalidException(val name: String) : RuntimeException("\"$name\" cannot name a proxy rule: give it a name of 1 to 255 characters.")
