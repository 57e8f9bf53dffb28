/*
 * Signals function authentication with no function named; it carries no Refusal arguments.
 */
package io.telrarel.orknux.server.trigger

class TriggerWebhookAuthFunctionRequiredException :
    RuntimeException("Function authentication needs a function to ask")
