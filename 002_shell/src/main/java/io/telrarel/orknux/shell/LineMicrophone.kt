/*
 * Reads 20 ms chunks from a TargetDataLine and decimates them to the Sound.RECORDING rate by
 * keeping every step-th two-byte sample; flush and close swallow line errors.
 */
package io.telrarel.orknux.shell

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.TargetDataLine

/**
 * A live microphone through javax.sound.
 *
 * When the capture format differs from [Sound.RECORDING], this resamples by picking frames -
 * a decimator, not a DSP filter.
 */
class LineMicrophone(private val line: TargetDataLine, val format: AudioFormat) : Microphone {

    /**
     * At 48000 Hz with 2-byte frames, this is 960 frames, or 1920 bytes.
     */
    private val frameBytes = ((format.frameRate / 50).toInt() * format.frameSize)
        .coerceAtLeast(format.frameSize) // 20 ms at the capture rate per read

    override fun read(): ByteArray? {
        if (!line.isOpen) return null
        val buffer = ByteArray(frameBytes)
        var got = 0
        while (got < buffer.size) {
            val n = line.read(buffer, got, buffer.size - got)
            // A short read returns the partial chunk unconverted while the line is open, and null
            // once it has closed.
            if (n <= 0) return if (line.isOpen) buffer.copyOf(got) else null
            got += n
        }
        return toRecording(buffer)
    }

    override fun flush() {
        runCatching { line.flush() }
    }

    private fun toRecording(frame: ByteArray): ByteArray {
        if (format.matches(Sound.RECORDING)) return frame
        // Capturing at 48000 Hz for a 16000 Hz recording gives step 3.0, keeping samples 0, 3, 6
        // and so on.
        val step = format.frameRate / Sound.RECORDING.frameRate
        val samples = frame.size / 2
        val out = ByteArray((samples / step).toInt() * 2)
        var o = 0
        var at = 0.0
        while (o + 1 < out.size) {
            val i = at.toInt() * 2
            if (i + 1 >= frame.size) break
            out[o] = frame[i]
            out[o + 1] = frame[i + 1]
            o += 2
            at += step
        }
        // Trimmed to the samples actually copied, since the frame-size check can stop the loop
        // before out is full.
        return out.copyOf(o)
    }

    override fun close() {
        runCatching { line.stop() }
        runCatching { line.close() }
    }
}
