/*
 * Username, display name and role ids for a user, each of them nullable.
 */
package io.telrarel.orknux.server.user

data class UserInput(
    val username: String?,
    val displayName: String?,
    val roleIds: List<Long>?,
)
