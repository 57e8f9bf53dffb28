/*
 * Enumerates three operation kinds: add, remove and rename.
 */
package io.telrarel.orknux.server.workspace

enum class WorkspaceOperationType {

    ADD,
    REMOVE,
    RENAME

}
