package io.telrarel.orknux.server.workspace

/** What part of a workspace a change in the audit trail was made to, for filtering the trail. */
enum class WorkspaceAuditCategory { AGENT, CHAT, INTEGRATION, MEMORY, MODEL, OBJECT, SHELL, WORKFLOW, WORKSPACE }
