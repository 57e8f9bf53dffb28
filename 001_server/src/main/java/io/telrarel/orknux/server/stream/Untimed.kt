package io.telrarel.orknux.server.stream

/**
 * Marks a streaming handler method whose answer lives as long as its reader looks, so
 * [UntimedStreams] takes the async timeout off it.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Untimed
