package io.telrarel.orknux.shell

/** An option: its id, its label, and an optional description. */
data class RequestOption(val id: String, val label: String, val description: String?)
