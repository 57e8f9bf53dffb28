package io.telrarel.orknux.server.embedded

/** Which sites the HTTP tools may use. */
data class HttpToolPolicyView(
    val enabled: Boolean,
    val kind: HttpToolPolicyKind,
    val rules: List<HttpToolRule>,
) {
    /** Every method a rule may allow. */
    val methods: List<String> get() = HttpToolPolicy.METHODS
}
