package io.telrarel.orknux.shell

import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.jline.terminal.Attributes
import org.jline.terminal.Terminal
import org.jline.utils.Status

class Interactive(
    private val terminal: Terminal,
    private val api: Api,
    private val start: Path,
) {
    private val theme = Theme.detect()

    private lateinit var conversation: Conversation

    /** The conversation a turn is streaming into, or null between turns. */
    @Volatile private var active: Conversation? = null

    /** What the shell is busy with. */
    private enum class Phase { READING, TURN, OTHER }

    @Volatile private var phase = Phase.READING

    @Volatile private var reading: String? = null

    /** The display held at the bottom of the screen. */
    private lateinit var region: LiveRegion

    @Volatile private var spoken: Reading? = null

    /** What the voice listener heard; the turn it feeds may not have started yet. */
    private val heardQueue = LinkedBlockingQueue<String>()

    /** Utterances still being transcribed. */
    private val transcribing = AtomicInteger()

    /** Utterances heard while a turn is running, offered to the next turn. */
    private val queued = CopyOnWriteArrayList<String>()

    /** True while the last line on screen is blank. */
    @Volatile private var lastBlank = true

    /** The terminal's status bar, if one is in use. */
    private var status: Status? = null

    private fun voice(argument: String?) {
        val headphones =
            when (argument?.lowercase()) {
                // With no argument, speakers are assumed and the microphone is ignored while an
                // answer is read. Any unknown word is rejected.
                null -> false
                "headphones", "headset" -> true
                else -> throw OrknuxException("/voice, or /voice headphones where the microphone cannot hear the speakers.")
            }
        val workspace = conversation.workspace
        val voice = api.voiceSettings(workspace.id)
        // This is checked before the microphone is opened, so a workspace without transcription
        // never holds the device.
        if (voice.transcriptionModelId == null) {
            say(
                theme.warning("This workspace has no transcription model, so voice mode has nothing to hear you with.") +
                    theme.muted(" An administrator of ${workspace.name} chooses one in the workspace's settings, as for the microphone in the browser."),
            )
            return
        }
        val microphone =
            Sound.microphone().getOrElse { cause ->
                say(theme.danger("No microphone: ${cause.message}.") + theme.muted(" Voice mode needs one this program can open - connected, allowed, and not held by another program."))
                return
            }
        val speaker =
            if (voice.speechModelId == null) {
                say(theme.warning("This workspace has no speech model: ") + theme.muted("answers are shown here and not read aloud. An administrator chooses one in the workspace's settings."))
                // With no speaker, no Reading is made, and the turn's events are ignored.
                null
            } else {
                val reason = Sound.speakers()
                if (reason != null) {
                    say(theme.warning("No audio output ($reason): ") + theme.muted("answers are shown here and not read aloud."))
                    null
                } else {
                    Speaker()
                }
            }

        val listener =
            Listener(
                microphone = { microphone.read() },
                voice = { voice },
                bargeIn = headphones,
                speaking = { spoken?.audible == true },
                answering = { phase == Phase.TURN && spoken?.audible != true },
                onUtterance = { utterance -> transcribe(workspace.id, utterance) },
                onBargeIn = {
                    spoken?.stop()
                    // Cutting the speaking short and cutting the answer short are one gesture.
                    if (active != null) interruptTurn()
                },
                onSpeech = { microphone.flush() },
            )
        // Anything heard before voice mode began is dropped, so it cannot become the first turn.
        heardQueue.clear()
        val ears =
            Thread.ofPlatform().daemon().name("orknux-voice-listen").start {
                // Anything escaping run() is said where the person can see it.
                runCatching { listener.run() }
                    .onFailure { cause -> say(theme.danger("The microphone stopped: ${cause.message ?: cause.javaClass.simpleName}")) }
            }
        say(theme.bold(theme.accent("Voice mode")) + theme.muted(" · speak, and it answers when you stop${if (headphones) " · talk over the answer to stop it" else ""}"))
        say(theme.muted("Space: done speaking, or cut the answer short · M: mute · Esc: stop the answer, or leave voice mode"))
        if (!headphones && speaker != null) say(theme.muted("With speakers the microphone does not listen while the answer is read; /voice headphones listens throughout."))
        say("")
        try {
            while (true) {
                val heard = listen(listener) ?: break
                say("")
                userLines(heard).forEach(::say)
                say(theme.muted("  spoken"))
                lastBlank = false
                val words = StringBuilder()
                val now =
                    speaker?.let {
                        Reading(
                            chunking = voice.chunking,
                            render = { part -> api.speak(workspace.id, part) },
                            fetch = { url -> api.sound(url) },
                            play = { pcm -> it.play(pcm) },
                            stopPlayback = { it.stop() },
                            onError = { why -> say(theme.warning("Not read aloud: ") + theme.muted(why)) },
                        )
                    }
                // The listener's speaking and answering checks and its barge-in handler read this
                // field, so it is set before the turn starts.
                spoken = now
                // Speech heard while the answer arrives is held for the next turn.
                val more =
                    Thread.ofVirtual().start {
                        try {
                            while (true) {
                                queued.add(heardQueue.take())
                            }
                        } catch (e: InterruptedException) {
                            // Interrupted once the turn is over.
                        }
                    }
                try {
                    turn(heard, aloud = true) { event ->
                        if (now == null) return@turn
                        when (event) {
                            is ChatEvent.Chunk -> {
                                // Each push carries the whole answer so far, not just the new
                                // chunk.
                                words.append(event.text)
                                now.push(words.toString(), done = false)
                            }
                            is ChatEvent.Said -> now.say(event.text)
                            is ChatEvent.Play -> now.sound(event.url)
                            is ChatEvent.Answered -> now.push(words.toString(), done = true)
                            else -> {}
                        }
                    }
                } finally {
                    // take() throws InterruptedException, which ends the thread. The join is
                    // bounded so a slow exit cannot stall the loop.
                    more.interrupt()
                    more.join(500)
                }
                // This is pushed as done again for turns that ended without an Answered event,
                // such as interrupted or failed ones.
                now?.push(words.toString(), done = true)
                // A reading already stopped (for instance by barge-in) goes straight back to
                // listening.
                if (now != null && !now.stopped) listenWhileSpeaking(now, listener)
                spoken = null
                if (queued.isNotEmpty()) {
                    // Everything said during the turn becomes one input, joined with spaces.
                    // listen() picks it up on its first poll.
                    heardQueue.put(queued.joinToString(" "))
                    queued.clear()
                }
            }
        } finally {
            spoken?.stop()
            spoken = null
            // The microphone is closed before waiting on the listening thread, which reads from
            // it. The wait is capped at one second.
            microphone.close()
            ears.join(1_000)
            speaker?.close()
            queued.clear()
            heardQueue.clear()
            say(theme.muted("Voice mode is off."))
        }
    }

    /** Transcribes one utterance in the background and queues the words heard. */
    private fun transcribe(
        workspaceId: String,
        wav: ByteArray,
    ) {
        // The count rises before the thread starts, so the status shows "Transcribing" at once.
        // The finally lowers it even when transcription fails.
        transcribing.incrementAndGet()
        Thread
            .ofVirtual()
            .name("orknux-voice-transcribe")
            .start {
                try {
                    val heard = api.transcribe(workspaceId, wav).trim()
                    // An empty transcription is not queued and starts no turn.
                    if (heard.isNotEmpty()) heardQueue.put(heard)
                } catch (failure: OrknuxException) {
                    say(theme.warning("Not heard: ") + theme.muted(failure.message ?: "that could not be transcribed."))
                } finally {
                    transcribing.decrementAndGet()
                }
            }
    }

    private fun listen(listener: Listener): String? {
        // Words already heard (such as speech held over from the last turn) start the next turn at
        // once, without showing the listening display.
        heardQueue.poll()?.let { return it }
        var heard: String? = null
        var left = false
        voiceKeys(
            status = {
                val meter = meter(listener.detector.level)
                when {
                    transcribing.get() > 0 -> "Transcribing what you said"
                    listener.muted -> theme.warning("Muted") + theme.muted(" · M to speak again")
                    else -> "Listening $meter"
                }
            },
            help = "Space: done speaking · M: mute · Esc: leave voice mode",
            until = {
                heardQueue.poll()?.let {
                    heard = it
                    true
                } ?: false
            },
        ) { key ->
            when (key) {
                32 -> {
                    // Space closes the speaker's turn; it is not a cancel key.
                    listener.finishNow()
                    false
                }
                // Escape, Ctrl-C, Ctrl-D and q all leave voice mode.
                27, 3, 4, 113 -> {
                    left = true
                    true
                }
                77, 109 -> {
                    listener.muted = !listener.muted
                    false
                }
                else -> false
            }
        }
        // Leaving wins over anything heard in the same pass.
        return if (left) null else heard
    }

    /** Shows the reading of the answer until it finishes or a key stops it. */
    private fun listenWhileSpeaking(
        reading: Reading,
        listener: Listener,
    ) {
        voiceKeys(
            status = { if (reading.audible) "Speaking" else "Preparing speech" },
            help = "Space or Esc: stop reading and listen" + if (listener.muted) " · muted" else "",
            until = { reading.finished.isDone },
        ) { key ->
            when (key) {
                // Enter stops the reading as Escape and Space do.
                3, 27, 32, 13 -> {
                    reading.stop()
                    true
                }
                77, 109 -> {
                    listener.muted = !listener.muted
                    false
                }
                else -> false
            }
        }
    }

    /**
     * Shows [status] and [help] at the bottom of the screen and hands each key to [key] until
     * [until] holds or [key] returns true.
     */
    private fun voiceKeys(
        status: () -> String,
        help: String,
        until: () -> Boolean,
        key: (Int) -> Boolean,
    ) {
        // With ISIG off, Ctrl-C arrives as a key instead of a signal.
        val saved = terminal.enterRawMode()
        // ISIG is cleared on top of raw mode. The attributes saved beforehand are restored in the
        // finally, including on an early return from key.
        val control = terminal.attributes
        control.setLocalFlag(Attributes.LocalFlag.ISIG, false)
        terminal.attributes = control
        region.setThinkingHint(null)
        region.phase("voice", status())
        region.start(below = {
            listOf("", theme.muted(help)) + if (this.status != null) emptyList<String>() else listOf(rule(), " " + statusText(), "", " " + shortcuts())
        })
        val input = terminal.reader()
        try {
            var ticks = 0
            while (!until()) {
                // The read waits at most 50 ms, so until() is checked about every 50 ms and the
                // display is redrawn about every 100 ms. A negative value means nothing arrived.
                val value = input.read(50)
                if (value >= 0) {
                    // An escape followed at once by more bytes is a key sequence, not Escape.
                    if (value == 27 && input.peek(30) != -2) {
                        drainSequence(input)
                        continue
                    }
                    if (key(value)) return
                }
                // The display is redrawn on every second pass.
                if (++ticks % 2 == 0) {
                    region.phase("voice", status())
                    region.tick()
                }
            }
        } finally {
            region.stop()
            terminal.attributes = saved
        }
    }

    /** The input level as a bar of eight cells. */
    private fun meter(level: Double): String {
        // The level is scaled to eight cells and clamped. For example, 0.4 gives 3 lit and 5 dim,
        // and anything at or above 1.0 lights all 8.
        val lit = (level * 8).toInt().coerceIn(0, 8)
        return theme.accent("▮".repeat(lit)) + theme.muted("▯".repeat(8 - lit))
    }

    /**
     * Asks each open question of the conversation's session and follows the wake its answers
     * cause, until none is left or one is left open.
     */
    private fun answerQuestions(
        into: Conversation,
        announce: Boolean = false,
    ) {
        // Following the wake can raise new questions, so the session is asked again until none
        // remain.
        while (true) {
            val session = into.llmSessionId ?: break
            val pending = api.openQuestions(session)
            if (pending.isEmpty()) {
                if (announce) say(theme.muted("Nothing is waiting for an answer."))
                break
            }
            var answered = false
            for (question in pending) {
                // A question left open ends everything here, and the wake is not followed.
                if (!ask(question)) {
                    say(theme.muted("Left open; /answer comes back to it."))
                    say("")
                    return
                }
                answered = true
            }
            if (!answered) break
            // Without a chat there is no wake to follow.
            val chat = into.chat?.id ?: break
            followWake(chat, into)
        }
    }

}
