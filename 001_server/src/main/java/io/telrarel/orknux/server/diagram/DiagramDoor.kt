package io.telrarel.orknux.server.diagram

/**
 * The door a drawing came in by.
 */
enum class DiagramDoor {
  /**
   * RESTORE covers a drawing brought back rather than newly drawn.
   */
  EDITOR, CHAT, TOOL, RESTORE
}
