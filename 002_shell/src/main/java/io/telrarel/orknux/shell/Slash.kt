/*
 * Pairs a slash name with an optional argument, compared by value.
 */
package io.telrarel.orknux.shell

internal data class Slash(val name: String, val argument: String?)
