// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.workspace

/** A workspace, by its id and name. */
class Workspace(val id: Long?, val name: String)
