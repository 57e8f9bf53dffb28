package io.telrarel.orknux.server.interaction

/**
 * Something that knows what an answer to one kind of request means.
 */
interface InteractionHandler {

    /** The `kind` of request this handler answers. */
    val kind: String

    /**
     * Work out what to say back for the chosen `option`.
     */
    fun answered(request: InteractionRequest, option: String, by: String): String

    /**
     * An answer with any number of options and optional text.
     *
     * The default requires exactly one option and hands it to [answered]; a handler that
     * takes more than that, or text, overrides this.
     */
    fun answered(request: InteractionRequest, options: List<String>, text: String?, by: String): String =
        answered(request, options.single(), by)

    /** Whether a request of this kind may be dismissed. */
    val dismissible: Boolean
        get() = false

    /**
     * Close a request that answered nothing.
     *
     * The default refuses.
     */
    fun dismissed(request: InteractionRequest, by: String): String =
        throw InteractionAnswerInvalidException("This request is answered by one of its options")
}
