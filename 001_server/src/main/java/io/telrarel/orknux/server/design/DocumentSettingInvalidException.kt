package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A document [setting] was asked to be [asked], which is not among the
 * [allowed] values.
 */
class DocumentSettingInvalidException(
    val setting: String,
    val asked: String,
    val allowed: String,
) : RuntimeException("A document's $setting is $allowed, not $asked"), Refusal {
    /**
     * All three values pass as strings; allowed is one preformatted text, such as a joined list,
     * rather than separate entries.
     */
    override val arguments: Map<String, String>
        get() = mapOf("setting" to setting, "asked" to asked, "allowed" to allowed)
}
