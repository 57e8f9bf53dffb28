package io.telrarel.orknux.shell

/** A question put to the user, with the options that can answer it. */
data class PersonQuestion(
    val id: String,
    val kind: String,
    val askedBy: String?,
    val question: String,
    val options: List<RequestOption>,
    val items: List<String>,
    val multiple: Boolean,
    val allowsText: Boolean,
)
