// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.workspace

/** A workspace. */
class Workspace(val id: Long?)
