package io.telrarel.orknux.connector

/**
 * The numbers the connectors read that an administrator may tune. The server's tunables take their
 * key, fallback and range from here, so the connectors and the settings page agree on them.
 */
enum class ConnectionKnob(
    val key: String,
    val fallback: Int,
    val least: Int,
    val most: Int?,
) {
    /** The longest Retry-After a model call waits out on the spot; zero never waits. */
    RETRY_AFTER_LONGEST_SECONDS("model.retry.after.longest.seconds", 60, 0, 3_600),

    /** How many Retry-Afters one model call waits out. */
    RETRY_AFTER_ATTEMPTS("model.retry.after.attempts", 3, 0, 20),

    /** The longest a throttled model call is held. */
    THROTTLE_LONGEST_DELAY_SECONDS("model.throttle.longest.delay.seconds", 60, 1, 3_600),

    /** How long fetching a drawn picture from the link a model answered with may take. */
    IMAGE_FETCH_SECONDS("model.image.fetch.seconds", 60, 1, 600),
}
