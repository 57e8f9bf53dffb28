package io.telrarel.orknux.server.security

import org.springframework.security.config.annotation.web.builders.HttpSecurity

/** Adds a sign-in provider's flow (OIDC or GitHub) to the security chain, when one is configured. */
fun interface SignInProviders {
    /**
     * Called while the security chain is built, to add this provider's flow to [http].
     */
    fun signIn(http: HttpSecurity)
}
