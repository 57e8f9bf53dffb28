package io.telrarel.orknux.server.workspace

/**
 * One member as listed for a workspace. Role, fixed and excluded are independent, so an excluded
 * user still shows a role.
 */
data class WorkspaceMemberView(

    val username: String,

    val displayName: String,

    val userType: String,

    /** The roles through which the user is a member. */
    val through: List<String>,

    val role: WorkspaceRole,

    /** An installation administrator, whose role here cannot be changed. */
    val fixed: Boolean,

    /** Removed from this workspace while still holding a role. */
    val excluded: Boolean = false

)
