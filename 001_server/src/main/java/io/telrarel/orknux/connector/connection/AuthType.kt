package io.telrarel.orknux.connector.connection

/** How a connection hands its secret to the service it reaches. */
enum class AuthType {
    /**
     * Stored by name in auth_type, so renaming a value breaks rows already saved.
     */
    NONE,
    BEARER,
    BASIC,
}
