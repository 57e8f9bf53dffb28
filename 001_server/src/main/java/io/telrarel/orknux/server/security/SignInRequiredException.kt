/*
 * Unchecked exception thrown when content needs a signed-in user.
 */
package io.telrarel.orknux.server.security

class SignInRequiredException : RuntimeException("Sign in to see this")
