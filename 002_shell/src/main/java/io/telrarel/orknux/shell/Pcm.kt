package io.telrarel.orknux.shell

import javax.sound.sampled.AudioFormat

/** Raw PCM audio with the format it is encoded in. */
class Pcm(
    val bytes: ByteArray,
    val format: AudioFormat,
) {
    /** How long this takes to play. */
    val millis: Long
        get() {
            val frames = bytes.size / format.frameSize
            // Whole frames only, so a trailing partial frame is ignored; the rate is floored at 1
            // so a zero rate cannot divide by zero. At 44100 frames per second, 88200 frames give
            // 2000.
            return frames * 1000L / format.frameRate.toLong().coerceAtLeast(1)
        }
}
