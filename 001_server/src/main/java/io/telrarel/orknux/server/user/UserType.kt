package io.telrarel.orknux.server.user

/**
 * Whether this is one of orknux's own accounts or someone the identity provider manages.
 */
enum class UserType { INTERNAL, EXTERNAL }
