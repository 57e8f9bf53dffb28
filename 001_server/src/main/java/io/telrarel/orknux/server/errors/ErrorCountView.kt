/*
 * Pairs one ErrorSource with an integer count as an immutable value.
 */
package io.telrarel.orknux.server.errors

data class ErrorCountView(val source: ErrorSource, val count: Int)
