package io.telrarel.orknux.server.trigger

/** A payload handed to a trigger that is not of its object's shape. */
class TriggerPayloadInvalidException : RuntimeException("That payload is not of the trigger's shape")
