package io.telrarel.orknux.server.workspace

/**
 * The accepted ranges for the voice turn-taking settings, with the text that refuses a value outside
 * them and the text that records a change.
 */
object VoiceTurnTaking {

    /**
     * How long a pause has to last before the turn is over. Shorter lands in the middle of a
     * sentence; longer makes the microphone look broken.
     */
    val pauseEndsTurnMs: IntRange = 1_500..10_000

    /**
     * How far above the room, in percent, a voice has to stand to count as one. Below this a breath
     * holds the turn open; above it the speaker has to raise their voice.
     */
    val speechOverRoomPercent: IntRange = 120..600

    /**
     * When a microphone nobody is at gives up. A fuse, not a limit on how long anybody may talk.
     */
    val unattendedMicrophoneMs: IntRange = 300_000..3_600_000

    /**
     * How long talking over the answer has to hold before it stops the answer. A cough does not stop
     * an answer; above the upper bound the interruption is over before anything happens. 0 turns it
     * off and is checked separately.
     */
    val bargeInMs: IntRange = 250..3_000

    /** Why not, or null. Every rejection names what would be accepted. */
    fun refusalFor(
        pauseMs: Int?,
        speechPercent: Int?,
        unattendedMs: Int?,
        bargeMs: Int? = null,
    ): String? {
        // Null means the setting was not sent and is left alone. The checks run in a fixed order
        // and only the first failure is returned, so a request with two bad values is refused for
        // the pause before the voice level.
        if (pauseMs != null && pauseMs !in pauseEndsTurnMs) {
            // The seconds in this text are written out by hand and have to be changed along with
            // the range; the ms figures follow it.
            return "A pause that ends a turn has to be between 1.5 and 10 seconds " +
                "(${pauseEndsTurnMs.first} to ${pauseEndsTurnMs.last} ms). Below that it lands in " +
                "the middle of a sentence; above it the microphone looks broken."
        }
        if (speechPercent != null && speechPercent !in speechOverRoomPercent) {
            return "A voice has to stand between ${speechOverRoomPercent.first}% and " +
                "${speechOverRoomPercent.last}% of the room to be heard as one. Below that a " +
                "breath holds the turn open and it never ends; above it you have to raise your " +
                "voice."
        }
        if (unattendedMs != null && unattendedMs !in unattendedMicrophoneMs) {
            return "An unattended microphone has to give up between 5 minutes and an hour " +
                "(${unattendedMicrophoneMs.first} to ${unattendedMicrophoneMs.last} ms). It is a " +
                "fuse for a microphone nobody is at, not a limit on how long anybody may talk."
        }
        // 0 is let through before the range test, because 0 lies below the range yet turns
        // barge-in off.
        if (bargeMs != null && bargeMs != 0 && bargeMs !in bargeInMs) {
            return "Talking over the answer has to hold for between ${bargeInMs.first} and " +
                "${bargeInMs.last} ms before it stops, or be 0 to leave the answer alone. Below " +
                "that a cough stops it; above it the interruption is over before anything happens."
        }
        return null
    }

    /**
     * Describes a change for the record. It checks nothing, so the values should already have
     * passed refusalFor.
     */
    fun audit(
        pauseMs: Int?,
        speechPercent: Int?,
        unattendedMs: Int?,
        bargeMs: Int? = null,
        whileThinking: Boolean? = null,
    ): String {
        // Only when every setting is null is the whole setting back to the default; one set value
        // gives the full sentence, with the others named as the default.
        if (pauseMs == null && speechPercent == null && unattendedMs == null && bargeMs == null &&
            whileThinking == null
        ) {
            return "Voice turn-taking back to the default"
        }
        val pause = pauseMs?.let { "$it ms" } ?: "the default"
        val speech = speechPercent?.let { "$it%" } ?: "the default"
        val unattended = unattendedMs?.let { "$it ms" } ?: "the default"
        // 0 is the off switch, and naming it by its number would hide that it is not a limit.
        val barge = when {
            bargeMs == null -> "for the default"
            bargeMs == 0 -> "turned off"
            else -> "after $bargeMs ms"
        }
        // Null adds nothing, so the sentence stops after the barge-in part. Each other value
        // starts with its own comma.
        val thinking = when (whileThinking) {
            null -> ""
            false -> ", not while it is thinking"
            true -> ", and while it is thinking"
        }
        return "Voice turn-taking set to a pause of $pause, a voice at $speech of the room, an " +
            "unattended microphone of $unattended and talking over the answer $barge$thinking"
    }
}
