package io.telrarel.orknux.server.device

/**
 * A call whose answer did not come in time. What the device shows now may not be what it showed when
 * the commands were sent.
 */
internal class DeviceUnansweredException(kind: DeviceKind, seconds: Long) : RuntimeException(
    "The ${kind.said} did not answer within $seconds seconds. What it shows may still have changed " +
        "- take a snapshot before acting again.",
)
