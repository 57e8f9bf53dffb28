/*
 * A Refusal carrying its reason both as message and as the "why" argument.
 */
package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

class IssueLinkInvalidException(val why: String) : RuntimeException(why), Refusal {
    override val arguments: Map<String, String> get() = mapOf("why" to why)
}
