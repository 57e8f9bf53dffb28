package io.telrarel.orknux.server.command

/** The operating system the server runs on, as far as running commands goes. */
enum class HostSystem {
    WINDOWS,
    LINUX,
    OTHER,
    ;

    companion object {
        /** This machine's, from `os.name`. */
        fun current(): HostSystem {
            // A missing `os.name` becomes an empty string, which counts as OTHER.
            val name = System.getProperty("os.name").orEmpty().lowercase()
            return when {
                name.startsWith("windows") -> WINDOWS
                name.startsWith("linux") -> LINUX
                else -> OTHER
            }
        }
    }
}
