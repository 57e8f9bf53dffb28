package io.telrarel.orknux.server.action

/**
 * The TypeScript an argument reads as.
 */
fun typeScriptType(
    type: ValueType,
    objectName: String? = null,
): String =
    when (type) {
        // STRING, NUMBER and BOOLEAN map one-to-one onto TypeScript primitives.
        ValueType.STRING -> "string"
        ValueType.NUMBER -> "number"
        ValueType.BOOLEAN -> "boolean"
        ValueType.CONNECTION -> "OrknuxConnectionRef"
        // Without an object name, an object reads as a plain record.
        ValueType.OBJECT -> objectName ?: "Record<string, unknown>"
        // Maps and untyped objects share this type, so their values need narrowing before use.
        ValueType.MAP -> "Record<string, unknown>"
        ValueType.ARRAY -> "unknown[]"
        ValueType.NONE -> "void"
    }
