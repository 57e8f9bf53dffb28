/*
 * Holds a format check's result: a validity flag, plus an optional message and line, both null by
 * default.
 */
package io.telrarel.orknux.server.agent

data class FormatCheck(val valid: Boolean, val message: String? = null, val line: Int? = null)
