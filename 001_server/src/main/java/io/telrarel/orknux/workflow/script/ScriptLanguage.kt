// PLACEHOLDER until the issue on functions and the script runner merges (not yet filed)
package io.telrarel.orknux.workflow.script

/** The languages the script runner runs. */
enum class ScriptLanguage { JAVASCRIPT, PYTHON }
