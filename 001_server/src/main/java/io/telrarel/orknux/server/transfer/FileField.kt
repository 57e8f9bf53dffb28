package io.telrarel.orknux.server.transfer

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

// ─────────────────────────────────────────────────────────────────────────────
// A FIELD, AND HOW IT CROSSES A FILE
// ─────────────────────────────────────────────────────────────────────────────

/**
 * One named field, and what carries it across the file. The same field serves both directions,
 * so reading and writing use one key and one codec.
 */
class FileField<E, T>(

    /** The wire key. */
    val key: String,

    /** What is on the entity. */
    private val get: (E) -> T,

    /** Where it comes back to on the entity. */
    private val set: (E, T) -> Unit,

    /** How the value is written and read. */
    private val codec: Codec<T>
) {

    /** Write the field onto the node through its codec. */
    fun write(from: E, into: ObjectNode) {
        // The value always goes through the codec, so null or absent handling on the wire is the
        // codec's, not the field's.
        codec.write(into, key, get(from))
    }

    /** Read the field onto the entity, leaving it alone if the file does not speak for it. */
    fun read(from: JsonNode, into: E) {
        // An absent key leaves the entity's current value untouched; a present key, even holding
        // JSON null, is handed to the codec.
        if (from.has(key)) {
            into.let { target ->
                val node = from.get(key)
                set(target, codec.read(node, key))
            }
        }
    }

    /** Copy the field's value from one entity to another. */
    fun copy(from: E, into: E) {
        set(into, get(from))
    }
}
