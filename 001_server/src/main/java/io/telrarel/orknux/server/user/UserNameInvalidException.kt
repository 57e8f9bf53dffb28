/*
 * Signals a missing username; it carries no arguments and is no Refusal.
 */
package io.telrarel.orknux.server.user

class UserNameInvalidException : RuntimeException("A user needs a username")
