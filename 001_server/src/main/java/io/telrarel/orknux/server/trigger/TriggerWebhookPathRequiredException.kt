/*
 * Signals a webhook trigger that has no path to answer on.
 */
package io.telrarel.orknux.server.trigger

class TriggerWebhookPathRequiredException : RuntimeException("A webhook trigger needs a path to answer on")
