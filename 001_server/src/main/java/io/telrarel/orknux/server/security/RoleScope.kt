package io.telrarel.orknux.server.security

/** Which parts of the app a role opens. */
enum class RoleScope { ADMIN, USER, SECRETS }
