/*
 * An unchecked exception whose message says the password given is not the current one.
 */
package io.telrarel.orknux.server.user

class PasswordWrongException : RuntimeException("That is not the current password")
