package io.telrarel.orknux.connector.model

/**
 * Lets whoever started a model call end it early: [hangUp] stops the call where it stands, and
 * the call then fails with the reason that it was hung up. [hangUpOrdinarily] stops it as well,
 * but what the model had said by then stands as its answer - a voice turn the person speaks into.
 */
class Hangup {

    @Volatile
    var hungUp: Boolean = false
        private set

    /** Whether the hang-up keeps what was said so far as the answer. */
    @Volatile
    var ordinarily: Boolean = false
        private set

    /**
     * Nothing resets it, so a Hangup ends one call only.
     */
    fun hangUp() {
        hungUp = true
    }

    fun hangUpOrdinarily() {
        // Set before hungUp, so whoever sees hungUp true also sees ordinarily.
        ordinarily = true
        hungUp = true
    }
}
