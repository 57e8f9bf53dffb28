package io.telrarel.orknux.server.chat

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** One piece of speech, with an optional [speed]. */
data class SpeechRequest @JsonCreator constructor(
    @JsonProperty("text") val text: String,
    @JsonProperty("speed") val speed: Double? = null,
)
