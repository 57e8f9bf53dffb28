/*
 * Names the sign-in methods an installation can be set to, including none.
 */
package io.telrarel.orknux.server.security

enum class AuthMethod { LDAP, INTERNAL, OIDC, GITHUB, NONE }
