package io.telrarel.orknux.server.user

/**
 * The link does not open an account — unknown, already used, or past its time. All of these get the
 * same message.
 */
class PasswordResetInvalidException : RuntimeException(
    "That reset link is no longer valid. Ask for a new one from the sign-in page."
)
