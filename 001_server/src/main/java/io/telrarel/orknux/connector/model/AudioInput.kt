package io.telrarel.orknux.connector.model

/** What is said when a model is sent sound it or its provider can't take. */
object AudioInput {
    /**
     * The sound format of [contentType] (`wav`, `mp3`, `ogg`, ...), or null where it is no sound: MIDI
     * is a score, not a sound, and is handed to tools instead.
     */
    fun formatOf(contentType: String): String? {
        // Parameters and case are dropped: "Audio/X-WAV; rate=8000" gives "audio/x-wav".
        val type = contentType.substringBefore(';').trim().lowercase()
        if (!type.startsWith("audio/") || type in MIDI) return null
        // The x- prefix goes, so audio/x-wav and audio/wav both give wav. Unknown subtypes pass
        // through as they are.
        return when (val sub = type.removePrefix("audio/").removePrefix("x-")) {
            "mpeg", "mp3" -> "mp3"
            "wave", "vnd.wave" -> "wav"
            else -> sub
        }
    }

    /**
     * The sound formats [provider] hands its models. [ModelChatClient] carries a turn's words and
     * pictures ([ChatTurn]) and no sound, so none.
     */
    fun formats(provider: ModelProvider): List<String> = emptyList()

    /** Whether [provider] carries sound to [model] at all. */
    fun carried(provider: ModelProvider, model: LlmModel): Boolean = formats(provider).isNotEmpty()

    fun notTaken(model: String): String = "$model takes no sound; choose a model that hears, or send words"

    fun notCarried(model: String, provider: String): String =
        "$provider carries no sound to its models, so $model can't hear it; send words instead"

    fun formatNotTaken(format: String, provider: String, formats: List<String>): String =
        "$provider takes no $format sound; it takes ${formats.joinToString(", ")}"

    /**
     * Checked before x- is stripped, so both spellings are listed.
     */
    private val MIDI = setOf("audio/midi", "audio/mid", "audio/x-midi", "audio/x-mid")
}
