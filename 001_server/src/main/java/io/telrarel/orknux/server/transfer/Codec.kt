package io.telrarel.orknux.server.transfer

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * How one value crosses a workspace file: written under a key onto a node, and read back from the
 * node a key holds. A value the codec cannot take is refused through [bad], so a file is refused
 * whole rather than half-read.
 */
interface Codec<T> {
    /**
     * Puts value under key on node.
     */
    fun write(node: ObjectNode, key: String, value: T)

    /**
     * Reads the node the key holds. The key is used only to name the value when it is refused.
     */
    fun read(node: JsonNode, key: String): T

    companion object {
        /** Text that must be there. */
        val TEXT: Codec<String> = of({ n, k -> if (n.isString) n.asString() else bad(k, n) }) { n, k, v -> n.put(k, v) }

        /** Text, or null where the file says null. */
        val TEXT_OR_NULL: Codec<String?> = of({ n, k -> if (n.isNull) null else if (n.isString) n.asString() else bad(k, n) }) { n, k, v -> n.put(k, v) }

        /**
         * Only JSON true or false is taken; the string "true" is refused.
         */
        val BOOLEAN: Codec<Boolean> = of({ n, k -> if (n.isBoolean) n.asBoolean() else bad(k, n) }) { n, k, v -> n.put(k, v) }

        /**
         * Only whole numbers that fit an Int are taken: 1.5 and 3000000000 are both refused.
         */
        val INT_OR_NULL: Codec<Int?> = of({ n, k -> if (n.isNull) null else if (n.isIntegralNumber && n.canConvertToInt()) n.asInt() else bad(k, n) }) { n, k, v -> n.put(k, v) }

        /**
         * Any JSON number is taken, whole ones too: 2 reads as 2.0.
         */
        val DOUBLE_OR_NULL: Codec<Double?> = of({ n, k -> if (n.isNull) null else if (n.isNumber) n.asDouble() else bad(k, n) }) { n, k, v -> n.put(k, v) }

        /**
         * Any JSON number is taken and read as a BigDecimal.
         */
        val DECIMAL_OR_NULL: Codec<java.math.BigDecimal?> = of({ n, k -> if (n.isNull) null else if (n.isNumber) n.decimalValue() else bad(k, n) }) { n, k, v -> n.put(k, v) }

        /** An enum by its constant's name, through one of the file's readers and writers. */
        @Suppress("UNCHECKED_CAST")
        fun <E : Enum<*>> choice(reader: (JsonNode, String) -> Enum<*>, writer: (ObjectNode, String, Enum<*>) -> Unit = ChoiceEnumWriter): Codec<E> =
            of({ n, k -> reader(n, k) as E }) { n, k, v -> writer(n, k, v) }

        /** An enum or null, through a reader of the constants and a writer of null. */
        @Suppress("UNCHECKED_CAST")
        fun <E : Enum<*>> choiceOrNull(reader: (JsonNode, String) -> Enum<*>, writer: (ObjectNode, String, Enum<*>?) -> Unit = ChoiceOrNullEnumWriter): Codec<E?> =
            of({ n, k -> if (n.isNull) null else reader(n, k) as E }) { n, k, v -> writer(n, k, v) }

        /**
         * Builds a codec from a reader and a writer. Every constant above is made this way.
         */
        fun <T> of(reader: (JsonNode, String) -> T, writer: (ObjectNode, String, T) -> Unit): Codec<T> = object : Codec<T> {
            override fun write(node: ObjectNode, key: String, value: T) = writer(node, key, value)

            override fun read(node: JsonNode, key: String): T = reader(node, key)
        }
    }
}
