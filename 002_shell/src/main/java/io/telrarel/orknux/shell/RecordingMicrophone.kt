/*
 * Replays a recorded clip as if it were a live microphone. The clip is converted to the recording
 * format when its own format differs, then cut into 640-byte frames. Each read hands out one
 * frame.
 */
package io.telrarel.orknux.shell

import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.collections.ArrayDeque

internal class RecordingMicrophone(pcm: Pcm) : Microphone {
    private val frames = ArrayDeque(
        (
            if (pcm.format.matches(Sound.RECORDING)) {
                pcm.bytes
            } else {
                AudioSystem.getAudioInputStream(
                    Sound.RECORDING,
                    AudioInputStream(ByteArrayInputStream(pcm.bytes), pcm.format, pcm.bytes.size / pcm.format.frameSize.toLong()),
                ).readAllBytes()
            }
        ).toList().chunked(640) { it.toByteArray() },
    )

    @Volatile private var open = true

    override fun read(): ByteArray? {
        if (!open) {
            return null
        }
        Thread.sleep(20)
        if (!open) {
            return null
        }
        // After the last frame, reads keep returning 640 zero bytes until close makes them return
        // null.
        return synchronized(frames) { frames.removeFirstOrNull() } ?: ByteArray(640)
    }

    override fun flush() = Unit

    override fun close() {
        open = false
    }
}
