/*
 * Describes one command to run, with optional cwd, timeout seconds and reason, plus a dangerous
 * flag.
 */
package io.telrarel.orknux.shell

data class RunRequest(val command: String, val cwd: String?, val timeoutSeconds: Int?, val dangerous: Boolean, val reason: String?)
