package io.telrarel.orknux.shell

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

/**
 * Plays PCM audio aloud and stops the instant it's cancelled.
 *
 * This class owns only PLAYBACK and INTERRUPTION. [stop] halts the current line and drops any
 * buffered audio at once. The open line is reused by the next [play] while the audio format
 * stays the same.
 */
class Speaker : AutoCloseable {
    @Volatile private var line: SourceDataLine? = null
    @Volatile private var stopped = false
    private val lock = Any()

    /**
     * Play [pcm] end to end. Returns true when the audio finished playing, false when [stop]
     * interrupted it. Blocks the calling thread for the audio's duration, so it must run off the
     * main loop.
     */
    fun play(pcm: Pcm): Boolean {
        // Cleared before the line is chosen, so a stop from an earlier call never cuts this one
        // short; a stop arriving before this assignment is lost.
        stopped = false
        val out = synchronized(lock) {
            val current = line
            // Reuse needs an open line whose format matches; otherwise the old line is closed and
            // a new one opened under the lock, so stop never sees a half-swapped line.
            if (current != null && current.isOpen && current.format.matches(pcm.format)) {
                current
            } else {
                current?.close()
                val opened = AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, pcm.format)) as SourceDataLine
                opened.open(pcm.format)
                line = opened
                opened
            }
        }
        out.start()
        // Write in small slices (about a twentieth of a second each): short writes return control
        // quickly enough for [stop] to interrupt before the rest of the audio is queued.
        val slice = ((pcm.format.frameRate / 20).toInt() * pcm.format.frameSize).coerceAtLeast(pcm.format.frameSize)
        var offset = 0
        while (offset < pcm.bytes.size && !stopped) {
            val wrote = out.write(pcm.bytes, offset, minOf(slice, pcm.bytes.size - offset))
            // A flushed or stopped line may accept nothing; breaking here avoids spinning forever
            // on a zero-byte write.
            if (wrote <= 0) break
            offset += wrote
        }
        // Skipped after a stop, since draining would wait on audio that was just flushed.
        if (!stopped) out.drain() // let the final slice actually leave the speakers before returning
        return !stopped
    }

    /** Cut the current audio immediately and discard anything queued in the line. */
    fun stop() {
        // Set before taking the lock so the write loop sees it at its next slice even while play
        // holds no lock.
        stopped = true
        synchronized(lock) {
            line?.let {
                // Each call is wrapped separately so a failing stop still lets flush run.
                runCatching { it.stop() }
                runCatching { it.flush() }
            }
        }
    }

    override fun close() {
        stop()
        synchronized(lock) {
            runCatching { line?.close() }
            line = null
        }
    }
}
