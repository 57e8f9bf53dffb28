package io.telrarel.orknux.server.update

/**
 * The line a refusal over a pinned build speaks, so the cause reads the same wherever it is
 * said, naming the variable that pins it.
 */
internal fun pinnedSentence(pin: String): String = "This installation is pinned to $pin by ORKNUX_RELEASE_PIN; unset it to choose a release here."
