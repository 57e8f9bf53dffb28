@file:JvmName("LoginKt")

package io.telrarel.orknux.shell

/**
 * What the user means by the answer they were given, with the bracketed-paste frames their terminal
 * wrapped it in taken off.
 *
 * A terminal in bracketed-paste mode sends `ESC [200~` before pasted text and `ESC [201~` after it;
 * those markers and any stray Escape are removed, and the rest is trimmed.
 */
fun pasted(answer: String): String =
    answer.replace("\u001B?\\[20[01]~".toRegex(), "").replace("\u001B", "").trim()
