// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.connector

/** The connector's tunable numbers, with their keys, fallbacks and ranges. */
enum class ConnectionKnob(val key: String, val fallback: Int, val least: Int, val most: Int?) {
    RETRY_AFTER_LONGEST_SECONDS("model.retry.after.longest.seconds", 60, 0, 3600),
    RETRY_AFTER_ATTEMPTS("model.retry.after.attempts", 3, 0, 20),
    THROTTLE_LONGEST_DELAY_SECONDS("model.throttle.longest.delay.seconds", 30, 1, 3600),
    IMAGE_FETCH_SECONDS("model.image.fetch.seconds", 60, 1, 600),
}
