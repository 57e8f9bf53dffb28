package io.telrarel.orknux.connector.model

/** A model can be added only under a provider of the same workspace. */
class ModelProviderInAnotherWorkspaceException(val providerId: Long, val workspaceId: Long) :
    RuntimeException("Model provider $providerId is not one of workspace $workspaceId's.")
