package io.telrarel.orknux.server.workspace

/** What a member is in one workspace: an ordinary member, or one of its admins. */
enum class WorkspaceRole { ADMIN, USER }
