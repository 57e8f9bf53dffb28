package io.telrarel.orknux.connector.model

/** What is said where a negative prompt goes to a model that does not take one. */
object NegativePrompts {

    /** Why [model] was given no negative prompt, as a clause without a closing full stop. */
    fun notTaken(model: String): String = "$model takes no negative prompt: only an image model marked as taking one does"
}
