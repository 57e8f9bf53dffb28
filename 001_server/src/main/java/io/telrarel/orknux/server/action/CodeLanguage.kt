/*
 * Pairs each code language with a ScriptLanguage and a spoken label; TypeScript maps to the
 * JavaScript script language.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.workflow.script.ScriptLanguage

enum class CodeLanguage(val script: ScriptLanguage, val spoken: String) {
    TYPESCRIPT(ScriptLanguage.JAVASCRIPT, "TypeScript"),
    PYTHON(ScriptLanguage.PYTHON, "Python"),
}
