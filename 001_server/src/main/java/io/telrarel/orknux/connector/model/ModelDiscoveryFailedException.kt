package io.telrarel.orknux.connector.model

/** The provider's model list could not be read. */
class ModelDiscoveryFailedException(val provider: String, val reason: String) :
    RuntimeException("The models of $provider could not be listed: $reason")
