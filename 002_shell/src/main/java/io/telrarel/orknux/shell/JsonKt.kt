@file:JvmName("JsonKt")

package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode

// Null-and-missing safe field access.

fun JsonNode?.str(name: String): String? = this?.get(name)?.takeIf { !it.isNull && !it.isMissingNode }
    ?.let { if (it.isTextual) it.textValue() else it.toString() }

fun JsonNode?.long(name: String): Long? {
    val node = this?.get(name) ?: return null
    // A non-number, such as a numeric string, yields null rather than being converted.
    return if (node.isNumber) node.longValue() else null
}

fun JsonNode?.double(name: String): Double? {
    val node = this?.get(name) ?: return null
    return if (node.isNumber) node.doubleValue() else null
}

fun JsonNode?.bool(name: String): Boolean? {
    val node = this?.get(name) ?: return null
    return if (node.isBoolean) node.booleanValue() else null
}

/** Array children under [name], or an empty list when absent or not an array. */
fun JsonNode?.list(name: String): List<JsonNode> {
    val node = this?.get(name) ?: return emptyList()
    if (!node.isArray) return emptyList()
    // An empty array and a missing field both give an empty list.
    return node.toList()
}

/** String elements of the array under [name]. */
fun JsonNode?.strings(name: String): List<String> = list(name).mapNotNull { if (it.isTextual) it.textValue() else null }

// The same, called with the node first, as the API readers call them.
@JvmName("strOf") fun str(node: JsonNode?, name: String): String? = node.str(name)
@JvmName("longOf") fun long(node: JsonNode?, name: String): Long? = node.long(name)
@JvmName("doubleOf") fun double(node: JsonNode?, name: String): Double? = node.double(name)
@JvmName("boolOf") fun bool(node: JsonNode?, name: String): Boolean? = node.bool(name)
@JvmName("listOf") fun list(node: JsonNode?, name: String): List<JsonNode> = node.list(name)
@JvmName("stringsOf") fun strings(node: JsonNode?, name: String): List<String> = node.strings(name)
