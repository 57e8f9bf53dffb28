// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.connector.proxy

/** A refusal of the outbound proxy and trust settings. */
class ProxyRuleNotFoundException : RuntimeException()
