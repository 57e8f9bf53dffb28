package io.telrarel.orknux.server.dependency

/** "a workspace", "an agent" — for error messages. */
internal fun String.indefinite(): String = if (first() in "aeiou") "an $this" else "a $this"
