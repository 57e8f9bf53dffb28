package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.graphql.Refusal

/** A rule allowed a method the HTTP tools never send. */
class HttpToolRuleMethodUnknownException(
    val position: Int,
    val method: String,
) : RuntimeException(
    "Rule $position lists $method, which the HTTP tools do not send. " +
        "Choose from ${HttpToolPolicy.METHODS.joinToString(", ")}.",
),
    Refusal {
    /**
     * The arguments hold the same position and method the message quotes, so the refusal can be
     * worded again from them alone.
     */
    override val arguments: Map<String, Any> get() = mapOf("position" to position, "method" to method)
}
