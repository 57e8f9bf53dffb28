package io.telrarel.orknux.server.action

/** The subtype's enum name as capitalised words, with "HTTP" kept in capitals. */
fun label(subtype: ActionSubtype): String =
    subtype.name.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) }.replace("Http", "HTTP")
