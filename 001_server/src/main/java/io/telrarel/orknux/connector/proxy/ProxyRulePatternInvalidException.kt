package io.telrarel.orknux.connector.proxy

/** A proxy rule's host pattern must be a host name, optionally led by a wildcard label. */
class ProxyRulePatternInvalidException(val pattern: String) : RuntimeException("\"$pattern\" is not a host pattern; give a host such as api.example.com or *.example.com.")
