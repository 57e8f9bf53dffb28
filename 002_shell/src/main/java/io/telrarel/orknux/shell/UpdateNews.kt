package io.telrarel.orknux.shell

/**
 * What an update check learned about the running shell.
 */
data class UpdateNews(
    /** The published channel is ahead of this shell: the message names the version. */
    val newer: String?,
    /** Set when the running shell has been withdrawn. */
    val withdrawn: String?,
)
