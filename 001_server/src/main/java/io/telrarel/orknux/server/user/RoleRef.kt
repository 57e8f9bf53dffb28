package io.telrarel.orknux.server.user

/** A role as someone else may see it: its name, never its rights. */
data class RoleRef(val id: Long, val name: String)
