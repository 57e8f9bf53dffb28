package io.telrarel.orknux.server.security

/** A role needs a name. */
class RoleNameInvalidException : RuntimeException("A role needs a name")
