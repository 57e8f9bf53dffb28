package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A signal to send to a running command. */
@Serializable
data class SignalRequest(
    val signal: String,
)
