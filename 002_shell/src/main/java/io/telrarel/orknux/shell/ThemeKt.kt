@file:JvmName("ThemeKt")

package io.telrarel.orknux.shell

private val ANSI = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]")

/** Width of the text as it will actually be drawn, ignoring escapes. */
fun visibleLength(text: String): Int = stripAnsi(text).codePointCount(0, stripAnsi(text).length)

fun stripAnsi(text: String): String = text.replace(ANSI, "")
