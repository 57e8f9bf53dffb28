package io.telrarel.orknux.shell

/** The one question the shell asks of the operating system it runs on: whether it is Windows. */
object Platform {
    fun isWindows(os: String = System.getProperty("os.name")): Boolean = os.lowercase().startsWith("windows")
}
