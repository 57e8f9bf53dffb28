package io.telrarel.orknux.server.security

/** Thrown when a user without the administrator role tries an action reserved for administrators. */
class AdminRequiredException : RuntimeException("This action requires the administrator role")
