package io.telrarel.orknux.shell

/** Entry point: runs the command line and exits with its status. */
fun main(args: Array<String>) {
    // The status from Cli.run becomes the process exit code.
    kotlin.system.exitProcess(Cli.run(args))
}
