/*
 * Holds one user's account, preference, role and audit data as an immutable value; timestamps are
 * strings, and email, language, time zone and last sign-in may be null.
 */
package io.telrarel.orknux.server.user

data class UserView(
    val id: Long,
    val username: String,
    val displayName: String,
    val email: String?,
    val emailChosen: Boolean,
    val emailNotifications: Boolean,
    val chatCostShown: Boolean,
    val chatAvatarShown: Boolean,
    val chatSpeedShown: Boolean,
    val language: String?,
    val timeZone: String?,
    val type: UserType,
    val roles: List<RoleRef>,
    val editable: Boolean,
    val hasPassword: Boolean,
    val lastSignedInAt: String?,
    val lastModifiedAt: String,
    val lastModifiedBy: String,
)
