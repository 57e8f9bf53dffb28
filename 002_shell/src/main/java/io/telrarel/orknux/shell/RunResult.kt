/*
 * Holds a run's exit code, stdout and stderr text, seconds, and flags for truncation and timeout.
 */
package io.telrarel.orknux.shell

data class RunResult(val exitCode: Int, val stdout: String, val stderr: String, val truncated: Boolean, val seconds: Double, val timedOut: Boolean)
