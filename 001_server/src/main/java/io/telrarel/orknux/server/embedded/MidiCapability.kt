package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.StoredKind
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage
import javax.sound.midi.Track
import kotlin.math.max
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Embedded MIDI tools: writes a MIDI file from notes, reads a kept one back as text, and renders one
 * into audio.
 */
@Component
internal class MidiCapability(
    private val scratch: LlmSessionStore,
    private val mapper: ObjectMapper,
    private val tuning: Tuning,
    private val renderer: MidiRenderer,
) : EmbeddedCapability {

    override val key = "midi"
    override val name = "MIDI"
    private val writer = MidiWriter(mapper)

    /**
     * The read tool comes first, followed by the write and render tools.
     */
    override fun tools(): List<EmbeddedTool> = reading + listOf(
        EmbeddedTool(
            name = WRITE,
            description =
                "Composes music - a melody, a song, a chord progression, a drum beat - as a MIDI file (.mid) " +
                    "from notes you write: a tempo, a time signature, and tracks, each a General MIDI instrument " +
                    "(a program 0-127, or a name like \"Acoustic Grand Piano\", \"Violin\", \"Flute\") or drums on " +
                    "channel 10, with notes that have a pitch (60 or C4 for middle C; a list of pitches is a chord), " +
                    "a start and a duration in beats, and a velocity from 1 to 127. Answers a key for the file: " +
                    "${key}_render turns it into an MP3 or FLAC to listen to, ${key}_read reads the notes " +
                    "back, and save_artifact or an upload tool takes it as it is. A long piece is written in parts: " +
                    "pass the last key as append with the next section's notes, and at for the beat it starts on.",
            params = listOf(
                EmbeddedParam(
                    "tracks",
                    ValueType.ARRAY,
                    "The tracks, as a list: [{\"name\": \"Melody\", \"instrument\": \"Flute\", " +
                        "\"notes\": [{\"pitch\": \"E5\", \"start\": 0, \"duration\": 1, \"velocity\": 96}]}, " +
                        "{\"name\": \"Drums\", \"drums\": true, \"notes\": [{\"pitch\": \"kick\", " +
                        "\"start\": 0, \"duration\": 0.5}]}]. A chord is a list of pitches: [\"C4\", \"E4\", \"G4\"]. " +
                        "A drum is a note number or a name: kick, snare, closed hihat, open hihat, crash, ride, clap, " +
                        "low tom. Velocity is 90 where not given.",
                    required = true,
                ),
                EmbeddedParam("tempo", ValueType.NUMBER, "Beats a minute; 120 where not given."),
                EmbeddedParam("timeSignature", ValueType.STRING, "Like 4/4, 3/4 or 6/8; 4/4 where not given."),
                EmbeddedParam(
                    "keySignature", ValueType.STRING,
                    "Like \"D major\" or \"F# minor\". Written into the file for whoever reads it; it changes no note.",
                ),
                EmbeddedParam("name", ValueType.STRING, "What the piece is called; the file is named after it."),
                EmbeddedParam(
                    "append", ValueType.STRING,
                    "The key of a MIDI file to add to rather than starting a new one. A track named as one already " +
                        "there gets more notes; a new name is a new track. A tempo or time signature given changes " +
                        "from at on.",
                ),
                EmbeddedParam(
                    "at", ValueType.NUMBER,
                    "The beat this call's notes count from, so a section is written from its own 0: with at 32 a " +
                        "note at start 0 sounds on beat 32. 0 where not given.",
                ),
            ),
            summary =
                "Composes music as a MIDI file from notes: a melody, chords, a bass line, drums.",
            readOnly = true,
        ),
        EmbeddedTool(
            name = RENDER,
            description =
                "Turns a MIDI file kept under a key - one ${key}_write made, or an attached .mid - into audio " +
                    "somebody can listen to: an MP3 (the default), a FLAC or a WAV, for when a song, a melody or " +
                    "music is wanted as a sound file rather than a score. Answers a key for the audio, which " +
                    "save_artifact or an upload tool takes as it is, and says how long it is and which " +
                    "instruments' sounds played it.",
            params = listOf(
                EmbeddedParam(KEY, ValueType.STRING, "The key of the MIDI file.", required = true),
                EmbeddedParam(
                    FORMAT,
                    ValueType.STRING,
                    MidiRenderer.FORMAT_NAMES.joinToString(", ") { "\"$it\"" } +
                        "; \"$DEFAULT_FORMAT\" where not given.",
                ),
            ),
            summary =
                "Turns a MIDI file into sound: an MP3, FLAC or WAV to listen to.",
            readOnly = true,
        ),
    )

    private val reading: List<EmbeddedTool>
        get() = listOf(
            EmbeddedTool(
                name = READ,
                description =
                    "Reads a MIDI file (.mid) kept under a key in this session - an attached one - and answers it as " +
                        "text: the file's format, its tracks, tempo and time signature changes, and every note per track " +
                        "with its pitch (C4 is middle C), start and length in beats and milliseconds, and velocity.",
                params = listOf(
                    EmbeddedParam(KEY, ValueType.STRING, "The contentKey of the MIDI file.", required = true),
                ),
                summary = "Reads a MIDI file kept under a key: its tracks, tempo and notes.",
                reads = StoredReader(MIDI_TYPES, KEY),
                readOnly = true,
            ),
        )

    override fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String {
        // Arguments that are not valid JSON are refused before any tool is run.
        val asked = runCatching { mapper.readTree(arguments) }.getOrNull()
            ?: return refusal("That is not valid JSON.")
        return when (name) {
            RENDER -> render(asked, sessionId)
            READ -> read(asked, sessionId)
            WRITE -> write(asked, sessionId)
            else -> refusal("There is no tool called ${key}_$name.")
        }
    }

    /**
     * Writes the notes asked for into a new MIDI file, or onto the one kept under `append`, keeps it
     * and answers with its key and a summary of its tracks.
     */
    private fun write(asked: JsonNode, sessionId: Long?): String {
        // A blank or non-string append starts a new file, and only a named one is looked up.
        val onto = asked.path("append").takeIf { it.isString }?.stringValue()?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { named ->
                val bytes = held(named, sessionId)
                    ?: return refusal(
                        scratch.nothingUnder(
                            sessionId,
                            named,
                            "Nothing in this session is kept under \"$named\" to add to.",
                        ),
                    )
                // The kept bytes are parsed before writing, so a non-MIDI file is refused instead
                // of being appended to.
                runCatching { MidiSystem.getSequence(ByteArrayInputStream(bytes)) }.getOrElse {
                    return refusal("\"$named\" is not a MIDI file, so nothing can be added to it.")
                }
            }

        return when (val written = writer.write(asked, onto)) {
            is MidiWriter.Made.Refused -> refusal(written.reason)

            is MidiWriter.Made.Written -> {
                val answer = linkedMapOf<String, Any?>(
                    "contentType" to "audio/midi",
                    "tracks" to written.tracks.map {
                        linkedMapOf(
                            "name" to it.name,
                            "channel" to it.channel,
                            "instrument" to it.instrument,
                            "notes" to it.notes,
                        )
                    },
                    "notesAdded" to written.added,
                    "beats" to rounded(written.sequence.tickLength.toDouble() / written.sequence.resolution),
                    "seconds" to rounded(written.sequence.microsecondLength / 1e6),
                    "bytes" to written.bytes.size,
                )

                // No session to keep it in, so the file comes back inline.
                if (sessionId == null) {
                    answer["base64"] = Base64.getEncoder().encodeToString(written.bytes)
                    return mapper.writeValueAsString(answer)
                }

                // The base-36 time suffix keeps two files of one name apart. Nothing else makes
                // the key unique.
                val named = slug(asked.path("name").takeIf { it.isString }?.stringValue(), "music") +
                    ".${System.nanoTime().toString(36)}.mid"
                // A store complaint is answered as a refusal, and the file is then not kept.
                kept(sessionId, named, written.bytes, "audio/midi")?.let { return refusal(it) }
                mapper.writeValueAsString(
                    linkedMapOf<String, Any?>("key" to named) + answer + mapOf(
                        "note" to "Pass key to ${key}_render for an MP3 or FLAC to listen to, to ${key}_read to " +
                            "check the notes, or to whatever saves or uploads a file. To add the next section, call " +
                            "${key}_write again with append set to this key.",
                    ),
                )
            }
        }
    }

    /**
     * Synthesizes a kept MIDI file into audio, keeps the bytes under a fresh key tagged with the audio
     * type, and answers with the key, the length and the soundbank that played it.
     */
    private fun render(asked: JsonNode, sessionId: Long?): String {
        val named = asked.path(KEY).takeIf { it.isString }?.stringValue()?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return refusal("Give the key of a MIDI file.")
        val bytes = held(named, sessionId) ?: return refusal(scratch.nothingUnder(sessionId, named))

        // A leading dot is cut, so ".flac" and "flac" are read the same. A missing or blank format
        // falls back to mp3.
        return when (val rendered = renderer.render(bytes, asked.path(FORMAT).takeIf { it.isString }?.stringValue()?.trim()?.removePrefix(".")?.takeIf { it.isNotEmpty() } ?: DEFAULT_FORMAT)) {
            is MidiRenderer.Rendered.Refused -> refusal(
                // When the key is kept as some other type, the refusal names it.
                sessionId?.let { s -> scratch.kindOf(s, named)?.contentType }
                    ?.takeIf { it !in MIDI_TYPES }
                    ?.let { "\"$named\" holds $it, not a MIDI file. ${rendered.reason}" }
                    ?: rendered.reason,
            )

            is MidiRenderer.Rendered.Made -> {
                // This map is mutable so the optional fields can be added in order after it is
                // built.
                val made: MutableMap<String, Any?> = linkedMapOf(
                    "contentType" to rendered.contentType,
                    "format" to rendered.extension,
                    "seconds" to rounded(rendered.seconds),
                    "sampleRate" to rendered.sampleRate,
                    "channels" to rendered.channels,
                    "bytes" to rendered.bytes.size,
                )
                // Left out when the renderer reports none.
                rendered.bitrateKbits?.let { made["bitrateKbits"] = it }
                made["soundbank"] = rendered.soundbank
                rendered.soundbankNote?.let { made["soundbankNote"] = it }

                // No session to keep it in, so the sound comes back inline.
                if (sessionId == null) {
                    made["base64"] = Base64.getEncoder().encodeToString(rendered.bytes)
                    return mapper.writeValueAsString(made)
                }

                // Named after the score it came from.
                val fromFile = named.substringBefore('.').takeIf { it.isNotEmpty() } ?: "music"
                val key = "$fromFile.${System.nanoTime().toString(36)}.${rendered.extension}"
                kept(sessionId, key, rendered.bytes, rendered.contentType)?.let { info ->
                    return refusal("The sound was made and could not be kept: $info.")
                }
                mapper.writeValueAsString(
                    linkedMapOf<String, Any?>(KEY to key) + made + mapOf(
                        "note" to "Pass $KEY to save_artifact (named like $fromFile.${rendered.extension}) for a link " +
                            "somebody can open, or to whatever uploads or sends a file. The bytes are not text.",
                    ),
                )
            }
        }
    }

    /**
     * Keeps [bytes] under [key] as base64, tagged as binary [contentType]; answers the store's
     * complaint, or null when kept.
     */
    private fun kept(sessionId: Long, key: String, bytes: ByteArray, contentType: String): String? = scratch.put(
        sessionId,
        key,
        mapper.writeValueAsString(Base64.getEncoder().encodeToString(bytes)),
        StoredKind(contentType, binary = true),
    )

    private fun read(asked: JsonNode, sessionId: Long?): String {
        val named = asked.path(KEY).let { k -> if (k.isTextual) k.stringValue()?.trim() else null }?.takeIf { it.isNotEmpty() }
            ?: return refusal("Give the key of a MIDI file.")
        val bytes = held(named, sessionId)
            ?: return refusal(scratch.nothingUnder(sessionId, named))

        val sequence = runCatching { MidiSystem.getSequence(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: run {
                val swears = sessionId?.let { s -> scratch.kindOf(s, named)?.contentType }?.let { " (it holds $it)" } ?: ""
                return refusal("\"$named\" is not a MIDI file$swears.")
            }
        // The file type (0, 1 or 2) is optional in the answer, and a failure to read it leaves it
        // out.
        val format = runCatching { MidiSystem.getMidiFileFormat(ByteArrayInputStream(bytes)).type }.getOrNull()
        // The most notes listed comes from tuning, so it can change without a code change.
        val read = read(sequence, format, tuning.get(Tunable.MIDI_READ_NOTES))

        return mapper.writeValueAsString(
            linkedMapOf(
                "midi" to read.text,
                "tracks" to sequence.tracks.size,
                "notes" to read.notes,
                "notesListed" to read.listed,
            ),
        )
    }

    /**
     * A MIDI file as text: its format, tempo, time and key signatures, and every track with its notes.
     *
     * [most] bounds the notes listed across all tracks; every track still says how many notes it has.
     */
    internal fun read(sequence: Sequence, format: Int?, most: Int): Read {
        val clock = Clock(sequence)
        val out = ArrayList<String>()
        val total = clock.beats(sequence.tickLength)

        // The header is built one piece at a time because beats and ticks per beat only apply to
        // files counted in beats.
        val header = StringBuilder("MIDI")
        format?.let { header.append(" format $it") }
        header.append(", ${sequence.tracks.size} track${if (sequence.tracks.size == 1) "" else "s"}")
        if (clock.ppq) header.append(", ${sequence.resolution} ticks per beat")
        if (total != null) header.append(", ${number(total)} beats")
        // The length in milliseconds comes from the library's microsecond length, not from this
        // clock.
        header.append(" (${number(sequence.microsecondLength / 1e3)} ms).")
        out += header.toString()

        // Microseconds a beat turn into BPM as 60000000 / mpqn, so 500000 gives 120.
        val tempos = clock.changes.map { (tick, mpqn) ->
            "${number(60_000_000.0 / mpqn)} BPM at ${at(clock, tick)}"
        }
        // With no tempo given, the file plays at the MIDI default of 120 BPM.
        out += "Tempo: ${tempos.ifEmpty { listOf("120 BPM (none given)") }.joinToString("; ")}."

        metas(sequence, TIME_SIGNATURE).mapNotNull { (tick, data) ->
            if (data.size < 2) null else "${data[0].toUByte().toInt()}/${1 shl data[1].toUByte().toInt()} at ${at(clock, tick)}"
        }.takeIf { it.isNotEmpty() }?.let { out += "Time signature: ${it.joinToString("; ")}." }

        metas(sequence, KEY_SIGNATURE).mapNotNull { (tick, data) ->
            keyOf(data)?.let { "$it at ${at(clock, tick)}" }
        }.takeIf { it.isNotEmpty() }?.let { out += "Key signature: ${it.joinToString("; ")}." }

        var notes = 0
        var shown = 0
        sequence.tracks.forEachIndexed { i, track ->
            val heard = notesOf(track)
            notes += heard.size
            val nameBytes = metaOf(track, TRACK_NAME)
            // A track name's bytes have no declared encoding, so they are read one byte a
            // character.
            val name = nameBytes?.let { " \"${String(it, Charsets.ISO_8859_1).trim()}\"" }.orEmpty()
            // Channels are shown from 1 to 16, though MIDI numbers them 0 to 15.
            val channels = heard.map { it.channel + 1 }.distinct().sorted()
            val programs = programsOf(track)
            out += ""
            buildString {
                append("Track ${i + 1}$name")
                if (channels.isNotEmpty()) append(" - channel${if (channels.size == 1) "" else "s"} ${channels.joinToString(", ")}")
                if (programs.isNotEmpty()) append(", program ${programs.joinToString(", ")}")
                append(", ${heard.size} note${if (heard.size == 1) "" else "s"}${if (heard.isEmpty()) "." else ":"}")
            }.let { out += it }
            if (heard.isNotEmpty()) {
                // The limit is shared across tracks: after the earlier tracks list their share,
                // this one gets only what is left, and it may be zero.
                val room = most - shown
                val four = heard.take(room)
                if (four.isNotEmpty()) {
                    // Beats only where the file counts in beats; milliseconds always.
                    out += if (clock.ppq) {
                        "pitch, start beat, length beats, start ms, length ms, velocity"
                    } else {
                        "pitch, start ms, length ms, velocity"
                    }
                    four.forEach { note ->
                        val startMs = number(clock.millis(note.start))
                        // A length in milliseconds is the difference of two clock times, so a
                        // tempo change inside a note is counted in.
                        val lengthMs = number(clock.millis(note.end) - clock.millis(note.start))
                        out += if (clock.ppq) {
                            "${pitchName(note.pitch)}, ${number(note.start / clock.perBeat)}, " +
                                "${number((note.end - note.start) / clock.perBeat)}, $startMs, $lengthMs, ${note.velocity}"
                        } else {
                            "${pitchName(note.pitch)}, $startMs, $lengthMs, ${note.velocity}"
                        }
                    }
                    shown += four.size
                }
                // A track whose notes are cut still says how many were left out, so the count in
                // the track line stays whole.
                if (heard.size > four.size) {
                    out += "... and ${heard.size - four.size} more in this track, not listed: " +
                        "the limit is $most notes."
                }
            }
        }
        return Read(text = out.joinToString("\n"), notes = notes, listed = shown)
    }

    /** A position in the piece: its beat where the file counts in beats, else its milliseconds. */
    private fun at(clock: Clock, tick: Long): String = clock.beats(tick)
        ?.let { "beat ${number(it)}" } ?: "${number(clock.millis(tick))} ms"

    /**
     * Turns ticks into beats and milliseconds. A tick's length depends on the tempo in force at it,
     * so milliseconds are summed across every tempo change before the tick. Frame-rate (SMPTE) files
     * have no beats and count ticks per second instead.
     */
    private class Clock(sequence: Sequence) {
        /** Whether the division counts ticks per beat rather than per frame. */
        val ppq: Boolean = sequence.divisionType == Sequence.PPQ
        val perBeat: Double = sequence.resolution.toDouble()

        /** Ticks a second, for frame-rate MIDI, where the tempo never enters into it. */
        private val ticksPerSecond: Double = if (ppq) 0.0 else sequence.divisionType.toDouble() * sequence.resolution

        /** Tempo changes as (tick, microseconds per beat), in time order; none for frame-rate files. */
        val changes: List<Pair<Long, Int>> = if (!ppq) emptyList() else
            metas(sequence, SET_TEMPO).mapNotNull { (tick, data) ->
                if (data.size < 3) null
                else tick to (((data[0].toInt() and 0xFF) shl 16) or ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF))
            }.filter { (_, mpqn) -> mpqn > 0 }

        /** The beat a tick lands on, or null when the file has no notion of one. */
        fun beats(tick: Long): Double? = if (ppq) tick / perBeat else null

        fun millis(tick: Long): Double {
            // Frame-rate files count a fixed number of ticks a second: at 25 frames and 40 ticks a
            // frame, 1000 ticks is 1000 / 1000 × 1000 = 1000 ms.
            if (!ppq) return tick / ticksPerSecond * 1e3
            var micros = 0.0
            var markTick = 0L
            var mpqn = DEFAULT_TEMPO
            for ((at, next) in changes) {
                // A change at or after the tick does not touch it, and the break relies on changes
                // being in tick order.
                if (at >= tick) break
                // Each span before a tempo change is paced by the tempo in force over it. With 480
                // ticks a beat, tick 960 at 120 BPM then 480 more at 60 BPM gives 2 × 500000 + 1 ×
                // 1000000 microseconds, 2000 ms.
                micros += (at - markTick) / perBeat * mpqn
                markTick = at
                mpqn = next
            }
            return (micros + (tick - markTick) / perBeat * mpqn) / 1e3
        }
    }

    /** Everything that sounds on a track, with both ends of every note. */
    private fun notesOf(track: Track): List<Note> {
        // A note-off arrives on the channel that played it, so a pitch is a (channel, pitch) pair,
        // and notes of one pitch still open are closed first in, first out.
        val down = HashMap<Int, ArrayDeque<Pair<Long, Int>>>()
        val out = ArrayList<Note>()
        var end = 0L
        for (i in 0 until track.size()) {
            val event = track[i]
            // The track's end is its latest event tick of any kind, so an unclosed note rings to
            // the last event, not just the last note.
            end = max(end, event.tick)
            val message = event.message as? ShortMessage ?: continue
            // A channel and a pitch packed into one int: channel 2, pitch 60 gives 316, so the
            // slot splits back by / 128 and % 128.
            val slot = message.channel * 128 + message.data1
            // A note-on with velocity 0 counts as a note-off, as the MIDI standard allows.
            val on = message.command == ShortMessage.NOTE_ON && message.data2 > 0
            val off = message.command == ShortMessage.NOTE_OFF || message.command == ShortMessage.NOTE_ON && message.data2 == 0
            when {
                on -> down.getOrPut(slot) { ArrayDeque() }.addLast(event.tick to message.data2)

                // An off with no open note on its slot is dropped rather than paired with
                // anything.
                off -> down[slot]?.removeFirstOrNull()?.let { (start, velocity) ->
                    out += Note(message.channel, message.data1, velocity, start, event.tick)
                }
            }
        }
        // A note the file never stopped rings to the end of the track.
        down.forEach { (slot, waiting) ->
            waiting.forEach { (start, velocity) -> out += Note(slot / 128, slot % 128, velocity, start, end) }
        }
        // Ties on the start tick are ordered by pitch, so a chord lists from its lowest note up.
        return out.sortedWith(compareBy({ it.start }, { it.pitch }))
    }

    private fun programsOf(track: Track): List<Int> {
        val out = ArrayList<Int>()
        for (i in 0 until track.size()) {
            val message = track[i].message as? ShortMessage ?: continue
            if (message.command == ShortMessage.PROGRAM_CHANGE) out += message.data1
        }
        // Each program is listed once, in the order it is first set.
        return out.distinct()
    }

    /** The bytes of the first meta event of a type on a track. */
    private fun metaOf(track: Track, type: Int): ByteArray? {
        for (i in 0 until track.size()) {
            val message = track[i].message
            if (message is MetaMessage && message.type == type) return message.data
        }
        return null
    }

    private data class Note(val channel: Int, val pitch: Int, val velocity: Int, val start: Long, val end: Long)

    /** What was read: the text, the notes in the file, and how many of them were listed. */
    data class Read(val text: String, val notes: Int, val listed: Int)

    /**
     * The bytes a kept key holds: base64, either bare or as a JSON string, or else the stored text
     * itself read as ISO-8859-1. Null when there is no session or nothing is kept under the key.
     */
    private fun held(named: String, sessionId: Long?): ByteArray? {
        /**
         * Without a session nothing is held, so every lookup answers null.
         */
        // A file kept as bytes, an attached one among them, is read as it is kept.
        sessionId?.let { scratch.content(it, named) }?.takeIf { it.kind?.binary == true }?.let { return it.bytes() }
        val stored = sessionId?.let { scratch.get(it, named) } ?: return null
        /**
         * A stored JSON string is unwrapped, and anything else is taken as the raw stored text.
         */
        val asText = runCatching { mapper.readTree(stored) }.getOrNull()
            ?.let { if (it.isTextual) it.stringValue() else stored } ?: stored
        /**
         * Text that is not valid base64 is taken as the bytes themselves, one byte a character.
         */
        return runCatching { Base64.getDecoder().decode(asText.trim()) }.getOrNull()
            ?: asText.toByteArray(Charsets.ISO_8859_1)
    }

    private fun refusal(said: String): String = mapper.writeValueAsString(mapOf("error" to said))

    /** Rounds to three decimal places. */
    private fun rounded(value: Double): Double = Math.round(value * 1e3) / 1e3

    companion object {
        const val READ = "read"
        const val WRITE = "write"
        const val RENDER = "render"
        const val KEY = "key"
        const val FORMAT = "format"
        const val DEFAULT_FORMAT = "mp3"

        /** The content types taken as MIDI. */
        val MIDI_TYPES = setOf(
            "audio/midi", "audio/mid", "audio/x-midi", "audio/x-mid",
        )

        // Meta event types from the MIDI file format.
        private const val SET_TEMPO = 0x51
        private const val TIME_SIGNATURE = 0x58
        private const val KEY_SIGNATURE = 0x59
        private const val TRACK_NAME = 0x03

        /** Microseconds a beat where the file gives no tempo: 120 BPM. */
        private const val DEFAULT_TEMPO = 500_000

        private val NAMES = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

        /**
         * Key names by a signature's count of sharps (positive) or flats (negative), from seven flats
         * to seven sharps.
         */
        private val MAJOR = listOf("Cb", "Gb", "Db", "Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "F#", "C#")
        private val MINOR = listOf("Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "F#", "C#", "G#", "D#", "A#")

        /**
         * A file name part from what the caller said: lowercase letters and digits joined by dashes,
         * at most 40 characters, or [otherwise] when nothing is left.
         */
        fun slug(said: String?, otherwise: String): String = (said ?: "")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(40)
            .trim('-')
            .ifEmpty { otherwise }

        /** MIDI's own name for a pitch: middle C is C4. */
        fun pitchName(pitch: Int): String = "${NAMES[pitch % 12]}${pitch / 12 - 1}"

        /** The meta events of a type across every track, with the tick each sits at, in time order. */
        fun metas(sequence: Sequence, type: Int): List<Pair<Long, ByteArray>> =
            sequence.tracks.flatMap { track -> (0 until track.size()).map { track[it] } }
                .mapNotNull { event ->
                    (event.message as? MetaMessage)?.takeIf { it.type == type }?.let { event.tick to it.data }
                }
                .sortedBy { it.first }

        private fun keyOf(data: ByteArray): String? {
            if (data.size < 2) return null
            // The signed byte reads as sharps, so -3 is three flats. Indexing at sharps + 7 maps
            // -7..7 onto 0..14.
            val sharps = data[0].toInt()
            if (sharps !in -7..7) return null
            // The second byte is 1 for a minor key; any other value reads as major.
            return if (data[1].toInt() == 1) "${MINOR[sharps + 7]} minor" else "${MAJOR[sharps + 7]} major"
        }

        fun number(value: Double): String {
            // The value is rounded to thousandths and whole values lose their ".0", so 2.0 prints
            // as 2 and 1.23456 as 1.235.
            val rounded = Math.round(value * 1e3) / 1e3
            return if (rounded == Math.floor(rounded)) rounded.toLong().toString() else "$rounded"
        }
    }
}
