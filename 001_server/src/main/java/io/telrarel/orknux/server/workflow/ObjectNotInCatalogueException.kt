package io.telrarel.orknux.server.workflow

/** A node names an object that is not in this workspace's catalogue. */
class ObjectNotInCatalogueException : RuntimeException("That object is not in this workspace's catalogue")
