package io.telrarel.orknux.workflow.script

/** Another script a JavaScript script imports: its JavaScript, and the [name] the script calls its default export by. */
data class ScriptModule(val name: String, val code: String)
