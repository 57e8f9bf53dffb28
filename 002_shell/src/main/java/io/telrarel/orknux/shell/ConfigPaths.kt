/*
 * Resolves the config file's path from the OS name, environment and home directory, which are
 * defaulted parameters so callers can pass their own instead of the JVM's.
 */
package io.telrarel.orknux.shell

import java.nio.file.Path

/**
 * Where the shell keeps its config file: `ORKNUX_SHELL_CONFIG` if set, otherwise the platform's
 * per-user config directory.
 */
object ConfigPaths {

    const val FILE = "orknux-shell.json"

    fun configFile(
        os: String = System.getProperty("os.name"),
        env: Map<String, String> = System.getenv(),
        home: String = System.getProperty("user.home"),
    ): Path {
        // A blank value counts as unset, so it falls through to the platform default.
        env["ORKNUX_SHELL_CONFIG"]?.takeIf { it.isNotBlank() }?.let { return Path.of(it) }

        return if (Platform.isWindows(os)) {
            val appData = env["APPDATA"]?.takeIf { it.isNotBlank() }
                ?: Path.of(home, "AppData", "Roaming").toString()
            Path.of(appData, "Orknux", FILE)
        } else {
            val base = env["XDG_CONFIG_HOME"]?.takeIf { it.isNotBlank() }
                ?: Path.of(home, ".config").toString()
            // For example, home /home/u with no XDG_CONFIG_HOME gives
            // /home/u/.config/orknux/orknux-shell.json.
            Path.of(base, "orknux", FILE)
        }
    }
}
