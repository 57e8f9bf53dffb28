package io.telrarel.orknux.shell

import java.util.Properties

/**
 * The version of this Orknux Shell, written into `version.properties` by the build, so the number the
 * server checks for compatibility and the update site compares against is the one the jar was built as.
 */
object Version {
    val VERSION: String = Properties().apply {
        Version::class.java.getResourceAsStream("version.properties")?.use { load(it) }
    }.getProperty("version") ?: error("version.properties is missing from this build.")
}
