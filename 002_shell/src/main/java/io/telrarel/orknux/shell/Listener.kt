package io.telrarel.orknux.shell

import java.io.ByteArrayOutputStream
import javax.sound.sampled.AudioFormat

/**
 * Reads microphone frames, lets [detector] find where a spoken turn ends and hands each utterance
 * on as WAV.
 *
 * While speech is playing and there are no headphones, the microphone input is discarded. With
 * headphones, or while thinking if the settings allow it, speech can barge in.
 */
class Listener(
    private val read: () -> ByteArray?,
    private val settings: () -> VoiceSettings,
    private val headphones: Boolean,
    private val speaking: () -> Boolean,
    private val thinking: () -> Boolean,
    private val onUtterance: (ByteArray) -> Unit,
    private val onBargeIn: () -> Unit,
    private val flush: () -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
    private val format: AudioFormat = Sound.RECORDING,
) {
    val detector: TurnDetector = TurnDetector(settings)

    @Volatile
    var muted = false

    // Set by [finishNow] from another thread; the read loop honours it.
    @Volatile
    private var finishAsked = false

    /** The utterance is cut and sent as it stands. */
    fun finishNow() {
        finishAsked = true
    }

    /**
     * Audio of the current turn. Before speech starts only about [preRoll] bytes are kept, so the
     * start of a word isn't lost.
     */
    private val held = ArrayDeque<ByteArray>()
    private var heldBytes = 0
    // Half a second of audio: at 16000 frames/s and 2 bytes per frame this is 16000 bytes.
    private val preRoll = (format.frameRate * format.frameSize / 2).toInt()

    fun run() {
        var wasSpeaking = false
        while (true) {
            val frame = read() ?: break
            val now = clock()
            val audible = speaking()

            // Without headphones the speaker would echo into the microphone, so input is dropped
            // and the detector reset every frame.
            if (audible && !headphones) {
                wasSpeaking = true
                drop(now)
                continue
            }
            // This frame is also dropped, so the first kept frame follows the flush.
            if (wasSpeaking && !audible) {
                // Playback just stopped: flush what is still buffered and start over.
                flush()
                drop(now)
                wasSpeaking = false
                continue
            }

            keep(frame)
            when (
                val heard =
                    detector.frame(
                        loudness = TurnDetector.loudness(frame),
                        now = now,
                        muted = muted,
                        interruptible = (audible && headphones) || (thinking() && settings().bargeThinking),
                    )
            ) {
                is TurnDetector.Heard.BargeIn -> onBargeIn()
                is TurnDetector.Heard.Ended -> utterance(heard.spoke)
                else ->
                    if (finishAsked) {
                        finishAsked = false
                        // End the turn now and send what was heard so far.
                        val spoke = detector.spoke
                        // Restart before sending so the next turn starts fresh even if
                        // [onUtterance] is slow.
                        detector.restart(now)
                        utterance(spoke)
                    }
            }
        }
    }

    private fun keep(frame: ByteArray) {
        held += frame
        heldBytes += frame.size
        // Until speech starts only the pre-roll is kept; after that every frame is.
        while (!detector.spoke && heldBytes > preRoll && held.size > 1) {
            heldBytes -= held.removeFirst().size
        }
    }

    private fun drop(now: Long) {
        held.clear()
        heldBytes = 0
        detector.restart(now)
    }

    private fun utterance(spoke: Boolean) {
        // Nothing is sent for a turn without speech; the buffer is cleared either way.
        if (spoke && heldBytes > 0) onUtterance(Sound.wav(ByteArrayOutputStream(heldBytes).apply { held.forEach { write(it) } }.toByteArray(), format))
        held.clear()
        heldBytes = 0
    }
}
