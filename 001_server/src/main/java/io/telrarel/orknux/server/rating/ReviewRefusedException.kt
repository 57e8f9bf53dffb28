/*
 * Unchecked exception that carries only a message string.
 */
package io.telrarel.orknux.server.rating

class ReviewRefusedException(message: String) : RuntimeException(message)
