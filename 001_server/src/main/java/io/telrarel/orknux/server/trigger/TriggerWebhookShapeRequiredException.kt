package io.telrarel.orknux.server.trigger

/**
 * A webhook trigger has no object to check a request against.
 */
class TriggerWebhookShapeRequiredException :
    RuntimeException("A webhook trigger needs an object saying what a request has to contain")
