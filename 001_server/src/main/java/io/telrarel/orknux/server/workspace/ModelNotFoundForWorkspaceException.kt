/*
 * Runtime error for a model id that this workspace does not have.
 */
package io.telrarel.orknux.server.workspace

class ModelNotFoundForWorkspaceException(id: Long) :
  RuntimeException("No model with id $id in this workspace")
