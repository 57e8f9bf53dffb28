package io.telrarel.orknux.connector.model

/** What is said when a model is sent sound it or its provider can't take. */
object AudioInput {
    fun notTaken(model: String): String = "$model takes no sound; choose a model that hears, or send words"

    fun notCarried(model: String, provider: String): String =
        "$provider carries no sound to its models, so $model can't hear it; send words instead"

    fun formatNotTaken(format: String, provider: String, formats: List<String>): String =
        "$provider takes no $format sound; it takes ${formats.joinToString(", ")}"
}
