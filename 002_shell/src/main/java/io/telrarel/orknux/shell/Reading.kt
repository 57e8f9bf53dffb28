package io.telrarel.orknux.shell

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/**
 * Speaks an answer while the model is still writing it.
 *
 * One thread synthesises and one plays.  A handoff of a single clip between them
 * lets the next piece be made while the last is aloud, and keeps the making from
 * running further ahead than that.
 *
 * Cancellable: [stop] ends both threads, silences what is playing, and completes
 * [finished] with false.
 */
internal class Reading(
    private val chunking: String,
    private val speak: (String) -> Pair<ByteArray, String?>,
    private val fetch: (String) -> Pair<ByteArray, String?>,
    private val play: (Pcm) -> Boolean,
    private val stopPlaying: () -> Unit = {},
    private val decode: (ByteArray, String?) -> Pcm? = Sound::decode,
    private val onFailure: (String) -> Unit = {},
) {
    /** What may be made and played next, in the order the entity intends to say it. */
    private val pending = LinkedBlockingQueue<Item>()

    /** What is made and waiting its turn. */
    private val ready = ArrayBlockingQueue<Clip>(1)

    @Volatile
    var stopped = false
        private set

    /** True while a voice is being played now, as opposed to only waiting to be. */
    @Volatile
    var audible = false
        private set

    private var offset = 0
    private var ended = false

    /** Completes with true once the end is played to; with false if stopped or if playing fails. */
    val finished = CompletableFuture<Boolean>()

    /** What the reading was asked to say, in the order the attempts were made. */
    val asked = CopyOnWriteArrayList<String>()

    /**
     * Keeps [stop] and the recording of [asked] in order.
     *
     * [make] checks, in this lock, whether the reading is still live before it
     * records what it is about to ask; [stop] flips it inside the same lock, so
     * nothing is recorded once the reading is stopped.
     */
    private val asking = Any()

    private var failedOnce = false

    private val maker = Thread.ofVirtual().name("orknux-voice-speech").start { make() }
    private val player = Thread.ofVirtual().name("orknux-voice-play").start { playAll() }

    /** The answer's running total; only the part not yet queued is cut into pieces. */
    @Synchronized
    fun push(whole: String, done: Boolean) {
        if (stopped || ended) return
        val speakable = Speakable.of(whole)
        // Speakable.of may shorten the text between calls; clamping keeps substring from running
        // past the end.
        if (offset > speakable.length) offset = speakable.length
        val rest = speakable.substring(offset)
        val pieces = SpeechChunker.pieces(rest, done, chunking)

        // Unless the answer is done, wait until there is enough text to be worth saying.
        if (done || pieces.parts.sumOf { it.length } >= 24) {
            for (part in pieces.parts) pending.put(Item.Text(part))
            // Only the cut part advances the offset; a trailing fragment is left to be cut with
            // more text.
            offset += pieces.upTo
        }
        // End is queued last, after the final pieces, so the player meets it only when all before
        // it is played.
        if (done) {
            ended = true
            pending.put(Item.End)
        }
    }

    /** One piece, said as it stands. */
    @Synchronized
    fun say(text: String) {
        if (stopped || ended) return
        val spoken = Speakable.of(text).trim()
        if (spoken.isNotEmpty()) pending.put(Item.Text(spoken))
    }

    /** A sound, fetched and played in its turn. */
    @Synchronized
    fun sound(url: String) {
        if (stopped || ended) return
        pending.put(Item.Sound(url))
    }

    /**
     * Stops, whatever is said next, and whatever is playing now.
     *
     * Once the flag is set, failures are no longer reported.
     */
    fun stop() {
        // Setting the flag inside the same lock as make's check means nothing is added to asked
        // after stop.
        synchronized(asking) {
            if (stopped) return
            stopped = true
        }
        // Interrupts alone do not silence a clip already in play, so playback is stopped directly
        // as well.
        audible = false
        stopPlaying()
        maker.interrupt()
        player.interrupt()

        /* Nothing may be left waiting on this. */
        finished.complete(false)
    }

    private fun make() {
        try {
            while (!stopped) {
                val next = pending.take()
                val clip = when (next) {
                    is Item.End -> Clip(null, end = true)
                    is Item.Text -> {
                        // Checked again here because stop may come while take was waiting.
                        synchronized(asking) {
                            if (stopped) return
                            asked.add(next.text)
                        }
                        attempt { speak(next.text) }
                            ?.let { (bytes, type) -> decodeOrSay(bytes, type) }
                            .let { Clip(it) }
                    }
                    is Item.Sound -> attempt { fetch(next.url) }
                        ?.let { (bytes, type) -> decodeOrSay(bytes, type) }
                        .let { Clip(it) }
                }
                // With room for one clip, this blocks until the player has taken the last, so
                // making stays one clip ahead.
                ready.put(clip)
                // The maker ends after handing over End; nothing after it is made.
                if (clip.end) return
            }
        } catch (_: InterruptedException) {
            /* stopped */
        }
    }

    private fun decodeOrSay(bytes: ByteArray, contentType: String?): Pcm? {
        val clip = decode(bytes, contentType)
        if (clip == null) onFailure("The speech came back as ${contentType ?: "something"} the Shell cannot play.")
        return clip
    }

    /** Only the first failure is said, and none once stopped. */
    private fun <T> attempt(work: () -> T): T? {
        try {
            return work()
        } catch (failed: OrknuxException) {
            // Read on the maker thread only, so the first failure is reported once, and none after
            // stop.
            if (!stopped && !failedOnce) {
                failedOnce = true
                onFailure(failed.message ?: "The answer could not be read aloud.")
            }
            return null
        }
    }

    private fun playAll() {
        try {
            while (!stopped) {
                val clip = ready.take()
                if (clip.end) {
                    audible = false
                    finished.complete(true)
                    return
                }
                // A clip that failed to make or decode is skipped, and the reading carries on with
                // the next.
                val voice = clip.pcm ?: continue
                audible = true
                play(voice)
                audible = false
            }
        } catch (_: InterruptedException) {
            /* stopped */
        } catch (failed: Exception) {
            /* A failed play ends the reading unfinished; it is reported unless stopped. */
            if (!stopped) onFailure(failed.message ?: "The answer could not be played.")
            // Completing twice is harmless; whichever of this, End or stop comes first decides the
            // result.
            finished.complete(false)
        }
    }

    private class Clip(
        val pcm: Pcm?,
        val end: Boolean = false,
    )

    private sealed interface Item {
        data class Text(val text: String) : Item

        /** Fetched as a whole. */
        data class Sound(val url: String) : Item

        data object End : Item
    }
}
