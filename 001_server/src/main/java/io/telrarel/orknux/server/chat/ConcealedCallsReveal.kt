package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.attachment.InstallationSettings

/**
 * Reads the installation setting for concealed calls on every invocation.
 */
private class ConcealedCallsReveal(private val settings: InstallationSettings) : () -> Boolean {
    /**
     * Read on every call, so a change to the setting applies without rebuilding this object.
     */
    override fun invoke(): Boolean = settings.concealedCallsHiddenInChats()
}
