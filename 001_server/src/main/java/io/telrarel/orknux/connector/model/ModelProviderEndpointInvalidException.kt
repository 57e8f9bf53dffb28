package io.telrarel.orknux.connector.model

/** A provider's endpoint must be an http or https address with a host. */
class ModelProviderEndpointInvalidException(val endpoint: String) :
    RuntimeException("\"$endpoint\" is not an address a model provider answers at: give an http or https address, such as http://localhost:8080.")
