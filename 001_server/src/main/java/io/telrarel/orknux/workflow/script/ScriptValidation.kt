package io.telrarel.orknux.workflow.script

/** Whether code parses; when not, the parser's [message] and where ([line], [column], from 1). */
data class ScriptValidation(val valid: Boolean, val message: String? = null, val line: Int? = null, val column: Int? = null)
