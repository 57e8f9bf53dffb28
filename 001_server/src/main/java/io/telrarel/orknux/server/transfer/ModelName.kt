/*
 * A provider and name pair; as a data class, two instances with equal strings are equal and hash
 * alike, so it can serve as a map key or set element.
 */
package io.telrarel.orknux.server.transfer

data class ModelName(val provider: String, val name: String)
