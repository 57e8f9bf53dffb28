package io.telrarel.orknux.server.device

/**
 * The kinds of client that connect to this server and act for a person, with how each is named to
 * them, how to connect one and where to get it.
 */
enum class DeviceKind(val path: String, val said: String, val howToConnect: String, val installUrl: String) {
    /**
     * path is the key ofPath matches on; said is dropped into sentences shown to people, such as
     * "No browser is connected".
     */
    BROWSER(
        path = "browser",
        said = "browser",
        howToConnect = "Ask them to open the Orknux extension's side panel in Chrome and connect it to this " +
            "server; the browser tools work while it is open.",
        installUrl = "https://downloads.example/chrome",
    ),
    /**
     * DESKTOP also stands for each paired computer listed in myDevices, which all share this
     * installUrl.
     */
    DESKTOP(
        path = "desktop",
        said = "computer",
        howToConnect = "Ask them to start Orknux for Windows or Orknux for Linux on their computer and " +
            "connect it to this server; the desktop tools work while it is connected.",
        installUrl = "https://downloads.example/windows",
    ),
    /** A Claude Code session, connected through the channel plugin. */
    CLAUDE(
        path = "claude",
        said = "Claude Code session",
        howToConnect = "Start Claude Code with the Orknux channel plugin and it connects to this " +
            "server; a chat with My Claude Code works while it runs.",
        installUrl = "https://downloads.example/claude",
    ),
    /** A shell on the person's own computer, where their commands run. */
    SHELL(
        path = "terminal",
        said = "terminal",
        howToConnect = "Ask them to start Orknux Shell on their computer and sign in to this server; " +
            "commands run there while it is open.",
        installUrl = "https://downloads.example/shell",
    );

    companion object {
        /**
         * Matching is exact and case-sensitive; an unknown or empty path gives null rather than an
         * exception.
         */
        fun ofPath(path: String): DeviceKind? = entries.firstOrNull { it.path == path }
    }
}
