package io.telrarel.orknux.server.workflow

/** A node names an action that is not in this workspace's catalogue. */
class ActionNotInCatalogueException : RuntimeException("That action is not in this workspace's catalogue")
