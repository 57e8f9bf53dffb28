package io.telrarel.orknux.shell

import java.io.BufferedReader
import java.io.PrintStream

/** Asks on plain streams, for when there is no terminal: input piped in, or a command that asks nothing. */
class PlainPrompter(private val input: BufferedReader, private val out: PrintStream) : Prompter {
    override fun ask(prompt: String, default: String?): String? {
        out.print(if (default == null) "$prompt: " else "$prompt [$default]: ")
        out.flush()
        // The end of the input means the person left.
        val typed = input.readLine()?.trim() ?: return null
        return typed.ifEmpty { default ?: "" }
    }

    // Plain streams cannot hide what is typed; the line is taken as it comes.
    override fun secret(prompt: String): String? {
        out.print("$prompt: ")
        out.flush()
        return input.readLine()
    }

    override fun say(text: String) = out.println(text)
}
