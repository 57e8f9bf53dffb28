package io.telrarel.orknux.workflow.script

/** The languages the script runner runs; TypeScript runs as the JavaScript compiled from it. */
enum class ScriptLanguage { JAVASCRIPT, PYTHON }
