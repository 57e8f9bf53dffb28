/*
 * Turns a JSON request of tracks and beat-timed notes into Standard MIDI File bytes, either as a
 * new file or merged with the tracks of an existing javax.sound.midi Sequence. write reads and
 * checks every field first, gathering each problem into one list, and refuses with the gathered
 * messages before anything is built, so only fully valid input reaches build. part, notesOf,
 * pitchOf and instrumentOf turn each JSON track into a Part whose Notes are already in ticks,
 * while number, text and listIn read loose JSON that may hold numbers or lists as text. build
 * gathers the existing events, puts tempo, metre and key on the first track, matches parts to
 * tracks by name, gives each a channel, then sorts every list into a new Sequence and writes it.
 */
package io.telrarel.orknux.server.embedded

import java.io.ByteArrayOutputStream
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiEvent
import javax.sound.midi.MidiMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage
import kotlin.math.abs
import kotlin.math.floor
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Writes a MIDI file from a JSON description of tracks and their notes, timed in
 * beats, either as a new file or added onto an existing sequence.
 *
 * Input is checked strictly: any problem refuses the whole write and says why.
 * A track named like a track the file already holds is written into that track.
 */
internal class MidiWriter(private val mapper: ObjectMapper) {

    /**
     * Returns Written or Refused. Every check runs before build, and the result is a new Sequence,
     * so `onto` is only read.
     */
    fun write(asked: JsonNode, onto: Sequence?): Made {
        val problems = mutableListOf<String>()
        // Beats can be turned into ticks only when the division is pulses per quarter note, so an
        // SMPTE-timed file is refused before anything else is read.
        if (onto != null && onto.divisionType != Sequence.PPQ) {
            return Made.Refused(
                "That file is timed in SMPTE frames rather than beats, so " +
                    "nothing can be added to it in beats."
            )
        }
        // Ticks follow the existing file's own resolution, so beats line up with what it already
        // holds: at 96 per beat, beat 2 is tick 192, while a new file uses 480 and puts beat 2 at
        // 960.
        val resolution = onto?.resolution ?: RESOLUTION
        // `at` shifts every note and every conductor event. With `at` 4 and 480 ticks a beat, the
        // first beat of the notes lands on tick 1920.
        val at = number(asked, AT, problems)?.also {
            if (it < 0) problems.add("$AT is a beat to start from, 0 or later.")
        } ?: 0.0
        // Left null when absent, so build can choose between the default and writing nothing. An
        // out-of-range value is kept but recorded, which refuses the write later.
        val tempo = number(asked, TEMPO, problems)?.also {
            if (it !in LEAST_BPM..MOST_BPM) problems.add(
                "$TEMPO is beats a minute, from $LEAST_BPM to $MOST_BPM; $it is not."
            )
        }
        // For example "6/8" becomes (6, 8). Unreadable text records a problem and leaves the metre
        // null.
        val metre = text(asked, TIME_SIGNATURE)?.let {
            metreOf(it) ?: run {
                problems.add(
                    "$TIME_SIGNATURE is written like 4/4, 3/4 or 6/8: a count, a " +
                        "slash and 1, 2, 4, 8, 16 or 32; \"$it\" is not."
                )
                null
            }
        }
        // For example "D major" becomes (2, 0), meaning two sharps, major.
        val key = text(asked, KEY_SIGNATURE)?.let {
            keyOf(it) ?: run {
                problems.add(
                    "$KEY_SIGNATURE is written like \"D major\" or \"F# minor\"; " +
                        "\"$it\" is not."
                )
                null
            }
        }
        // Without any tracks there is nothing further to check, so this returns at once with every
        // problem gathered so far.
        val tracks = listIn(asked.path(TRACKS))
        if (tracks == null || tracks.isEmpty) {
            problems.add("Give $TRACKS: a list of tracks, each with its $NOTES.")
            return refused(problems)
        }
        // Recorded without returning, so the tracks below are still checked and all their problems
        // are reported together.
        if (tracks.size() > MOST_TRACKS) {
            problems.add(
                "A file holds at most $MOST_TRACKS tracks, one per MIDI channel; " +
                    "that is ${tracks.size()}."
            )
        }
        // Each track is checked under a path such as tracks[2], which the messages quote. A track
        // too broken to read becomes null and drops out, with its problems recorded.
        val parts = tracks.mapIndexed { index, track ->
            part(track, "$TRACKS[$index]", at, { beats -> ticks(resolution, beats) }, problems)
        }.filterNotNull()
        // Names are compared lowercased because build finds tracks by name ignoring case, so
        // "Bass" and "bass" would land in one track.
        parts.groupBy { it.name.lowercase() }.filterValues { it.size > 1 }.keys.forEach {
            problems.add(
                "Two tracks are called \"$it\"; a name is how a track is found " +
                    "again, so give each its own."
            )
        }
        // Asked only when nothing else is wrong, since notes with problems are dropped and would
        // otherwise give a misleading extra message.
        if (problems.isEmpty() && parts.sumOf { it.notes.size } == 0) {
            problems.add("There are no notes in any track.")
        }
        if (problems.isNotEmpty()) {
            return refused(problems)
        }
        // The start beat is turned into ticks here once, for the tempo, metre, key and program
        // events placed at it.
        return build(onto, resolution, parts, tempo, metre, key, ticks(resolution, at), asked)
    }

    /** Builds the sequence from the checked parts and writes it out as a MIDI file. */
    private fun build(
        onto: Sequence?,
        resolution: Int,
        parts: List<Part>,
        tempo: Double?,
        metre: Pair<Int, Int>?,
        key: Pair<Int, Int>?,
        from: Long,
        asked: JsonNode,
    ): Made {
        // The events a file already holds without their end markers, or a new first
        // track carrying the file's name. The first track is the conductor, where the
        // tempo, the metre and the key go.
        val events = onto?.tracks?.map { track ->
            (0 until track.size()).map { track[it] }.filterNot { isEnd(it.message) }.toMutableList()
        }?.toMutableList() ?: mutableListOf(
            mutableListOf<MidiEvent>().also { list ->
                text(asked, NAME)?.let { list.add(MidiEvent(meta(TRACK_NAME, it.toByteArray(Charsets.ISO_8859_1)), 0)) }
            }
        )
        // Tempo and metre fall back to 120 and 4/4 only for a new file. Added onto an existing
        // file, they and the key are written only when asked for, at tick `from`. The metre's
        // denominator is stored as a power of two, so 8 becomes 3, followed by 24 MIDI clocks per
        // click and 8 thirty-second notes per quarter.
        val conductor = events[0]
        (tempo ?: if (onto == null) DEFAULT_BPM else null)?.let { bpm ->
            val micros = Math.round(60_000_000.0 / bpm).toInt()
            conductor.add(
                MidiEvent(
                    meta(SET_TEMPO, byteArrayOf((micros shr 16).toByte(), (micros shr 8).toByte(), micros.toByte())),
                    from,
                )
            )
        }
        (metre ?: if (onto == null) Pair(4, 4) else null)?.let { (count, unit) ->
            conductor.add(
                MidiEvent(
                    meta(
                        TIME_SIGNATURE_META,
                        byteArrayOf(
                            count.toByte(),
                            Integer.numberOfTrailingZeros(unit).toByte(),
                            24,
                            8,
                        ),
                    ),
                    from,
                )
            )
        }
        // Key bytes are the signed count of sharps, negative for flats, then 0 for major or 1 for
        // minor.
        key?.let { (sharps, minor) ->
            conductor.add(MidiEvent(meta(KEY_SIGNATURE_META, byteArrayOf(sharps.toByte(), minor.toByte())), from))
        }
        // Each track's first track-name text, trimmed, or null for a track without one. The index
        // matches `events`, so the first track can be matched too.
        val names = events.map { list ->
            list.firstNotNullOfOrNull { event ->
                (event.message as? MetaMessage)?.takeIf { it.type == TRACK_NAME }?.data
            }?.toString(Charsets.ISO_8859_1)?.trim()
        }
        // A track's channel is taken from its first channel message. A track holding only meta
        // events has none.
        val channels = events.map { list ->
            list.firstNotNullOfOrNull { (it.message as? ShortMessage)?.channel }
        }
        // Channels held by existing tracks, added to as parts take new ones, so no two new tracks
        // share a channel.
        val used = channels.filterNotNull().toMutableSet()
        val summaries = mutableListOf<Summary>()
        for (part in parts) {
            // A case-insensitive match. When several tracks share a name, the first is written
            // into.
            val index = names.indexOfFirst { it.equals(part.name, ignoreCase = true) }
            val existing = index.takeIf { it >= 0 }
            val existingChannel = existing?.let { channels[it] }
            // Drums always go on channel 10, counted from 1. A matched track keeps its channel.
            // Anything else takes the lowest free channel other than 10: with 1 and 2 in use, a
            // new melodic track gets 3.
            val channel = when {
                part.drums -> DRUM_CHANNEL
                existingChannel != null -> existingChannel
                else -> (0 until 16).firstOrNull { it != DRUM_CHANNEL && it !in used }
                    ?: return Made.Refused(
                        "Every melodic MIDI channel is taken, so there is no room " +
                            "for the track \"${part.name}\"."
                    )
            }
            // This happens only when a drum part names an existing track that is not on the drum
            // channel. The reverse case keeps the drum channel, because an existing channel wins.
            if (existingChannel != null && existingChannel != channel) {
                return Made.Refused(
                    "The track \"${part.name}\" is on channel ${existingChannel + 1}; " +
                        "drums are on channel 10 only, so it cannot become a drum track."
                )
            }
            // Marked used even when reused, so later parts in this same request skip it.
            used.add(channel)
            // The track of that name, or a new one carrying the name.
            val into = existing?.let { events[it] } ?: mutableListOf<MidiEvent>().also { list ->
                list.add(MidiEvent(meta(TRACK_NAME, part.name.toByteArray(Charsets.ISO_8859_1)), 0))
                // New tracks go after every existing one, so the indexes read into `names` and
                // `channels` stay valid.
                events.add(list)
            }
            // A new track sets its instrument at tick 0. An existing track changes it from the
            // start beat, leaving earlier notes on their old sound.
            part.program?.let { program ->
                into.add(MidiEvent(ShortMessage(ShortMessage.PROGRAM_CHANGE, channel, program, 0), if (existing == null) 0L else from))
            }
            for (note in part.notes) {
                // Each pitch becomes a note-on at its start tick and a note-off with velocity 0 at
                // its end tick.
                into.add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, channel, note.pitch, note.velocity), note.start))
                into.add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, channel, note.pitch, 0), note.end))
            }
            // Channels are reported counted from 1, so the drum channel 9 shows as 10.
            summaries.add(
                Summary(
                    name = part.name,
                    channel = channel + 1,
                    instrument = when {
                        part.drums -> "drums"
                        // For example "73 Flute". An existing track given no program reports "as
                        // before".
                        part.program != null -> "${part.program} ${INSTRUMENTS[part.program]}"
                        else -> "as before"
                    },
                    notes = part.notes.size,
                )
            )
        }
        // A fresh sequence at the same resolution. Each track made by createTrack carries its own
        // end marker, which is why the old ones were dropped above.
        val sequence = Sequence(Sequence.PPQ, resolution)
        for (list in events) {
            val track = sequence.createTrack()
            // Events are added in rank order and Track.add files each by its tick, so rank only
            // decides the order among events sharing a tick.
            list.sortedWith(compareBy({ rank(it.message) }, { it.tick })).forEach(track::add)
        }
        // Type 1 keeps the tracks apart; failing that, whatever type the JDK offers first.
        val type = if (1 in MidiSystem.getMidiFileTypes(sequence)) 1
        else MidiSystem.getMidiFileTypes(sequence).firstOrNull()
            ?: return Made.Refused("The JDK cannot write this sequence as a MIDI file.")
        // Written to memory, so the caller gets both the bytes and the sequence itself.
        val out = ByteArrayOutputStream()
        MidiSystem.write(sequence, type, out)
        // `added` counts every note across all parts, with each pitch of a chord counted once.
        return Made.Written(out.toByteArray(), sequence, summaries, parts.sumOf { it.notes.size })
    }

    /**
     * Returns null when the track cannot be used, with the reason added to `problems`. Notes with
     * problems are left out, and their problems are recorded too.
     */
    private fun part(track: JsonNode, where: String, at: Double, ticks: (Double) -> Long, problems: MutableList<String>): Part? {
        if (!track.isObject) {
            problems.add("$where is a track: an object with $NOTES, and a $NAME and an $INSTRUMENT or $DRUMS.")
            return null
        }
        // Drums may be given as JSON true or as the text "true" in any case. Anything else,
        // including a missing field, means a melodic track.
        val drums = track.path(DRUMS).let {
            it.isBoolean && it.booleanValue() || it.isString && it.stringValue().equals("true", ignoreCase = true)
        }
        // A drum track ignores any instrument, since channel 10 plays drum notes whatever the
        // program.
        val program = if (drums) null else track.path(INSTRUMENT).takeUnless { it.isMissingNode || it.isNull }
            ?.let { instrumentOf(it, "$where.$INSTRUMENT", problems) }
        // The name falls back to "Drums", or to the General MIDI name of the program, so program
        // 73 makes a track called "Flute".
        val name = text(track, NAME) ?: if (drums) "Drums" else program?.let { INSTRUMENTS[it] } ?: run {
            problems.add("$where needs a $NAME or an $INSTRUMENT.")
            return null
        }
        // Notes may arrive as a list or as JSON text holding one. Anything else drops the whole
        // track.
        val notes = listIn(track.path(NOTES)) ?: run {
            problems.add("$where.$NOTES is a list of notes, each with a $PITCH, $START and $DURATION.")
            return null
        }
        return Part(
            name = name,
            drums = drums,
            program = program,
            notes = notes.flatMapIndexed { index, note -> notesOf(note, "$where.$NOTES[$index]", drums, at, ticks, problems) },
        )
    }

    /**
     * Returns one Note per pitch, so a chord gives several Notes sharing one start, end and
     * velocity. Returns an empty list whenever this note raised any problem.
     */
    private fun notesOf(note: JsonNode, where: String, drums: Boolean, at: Double, ticks: (Double) -> Long, problems: MutableList<String>): List<Note> {
        if (!note.isObject) {
            problems.add("$where is a note: {\"$PITCH\": \"C4\", \"$START\": 0, \"$DURATION\": 1}.")
            return emptyList()
        }
        val given = problems.size
        // A pitch may be one value, or a list of them sounded together as a chord.
        val pitchField = note.path(PITCH)
        // Each unreadable pitch in a chord records its own problem with its index, for example
        // notes[3].pitch[1].
        val pitches = if (pitchField.isArray) pitchField.mapIndexedNotNull { i, p ->
            pitchOf(p, "$where.$PITCH[$i]", drums, problems)
        } else if (!pitchField.isMissingNode && !pitchField.isNull) {
            listOfNotNull(pitchOf(pitchField, "$where.$PITCH", drums, problems))
        } else {
            problems.add("$where needs a $PITCH.")
            emptyList()
        }
        // An empty array gives no pitches and no problem from pitchOf, so it is recorded here.
        if (pitchField.isArray && pitchField.isEmpty) problems.add("$where.$PITCH is an empty chord.")
        // number already records text or other types that are not numbers. Only a missing field is
        // recorded here.
        val start = number(note, START, problems, where) ?: run {
            if (note.path(START).isMissingNode) problems.add("$where needs a $START, in beats from 0.")
            null
        }
        val duration = number(note, DURATION, problems, where) ?: run {
            if (note.path(DURATION).isMissingNode) problems.add("$where needs a $DURATION, in beats.")
            null
        }
        // A missing or null velocity means 90. A velocity that is given must pass the check below.
        val velocity = when {
            note.path(VELOCITY).isMissingNode || note.path(VELOCITY).isNull -> DEFAULT_VELOCITY.toDouble()
            else -> number(note, VELOCITY, problems, where)
        }
        if (start != null && start < 0) problems.add("$where.$START is $start; a note starts at beat 0 or later.")
        if (duration != null && duration <= 0) problems.add("$where.$DURATION is $duration; a note lasts longer than 0 beats.")
        // Fractions are refused too, so 64.5 fails while 64.0 passes and becomes 64.
        if (velocity != null && (velocity < 1 || velocity > 127 || velocity != floor(velocity))) {
            problems.add("$where.$VELOCITY is a whole number from 1 (softest) to 127 (loudest); $velocity is not.")
        }
        if (problems.size > given || start == null || duration == null || velocity == null) return emptyList()
        // With `at` 2, start 1.5 and 480 ticks a beat, the note starts at tick 1680.
        val from = ticks(at + start)
        // A note lasts at least one tick, however its ends round.
        val to = maxOf(from + 1, ticks(at + start + duration))
        return pitches.map { Note(it, from, to, velocity.toInt()) }
    }

    /**
     * Returns a MIDI note number 0 to 127, or null after recording why.
     */
    private fun pitchOf(node: JsonNode, where: String, drums: Boolean, problems: MutableList<String>): Int? {
        // Numbers must be whole and within 0 to 127, so 60.0 is accepted and 60.5 is refused.
        if (node.isNumber) {
            val n = node.doubleValue()
            return if (n == floor(n) && n in 0.0..127.0) n.toInt() else {
                problems.add("$where is $n; a pitch number is a whole number from 0 to 127 (60 is middle C).")
                null
            }
        }
        // Anything that is neither number nor text reads as empty text, which matches nothing and
        // falls through to the problem below.
        val said = node.takeIf { it.isString }?.stringValue()?.trim() ?: ""
        // Note names are tried first even on drum tracks, so "C2" there is 36, the same as "kick".
        noteNumber(said)?.let { return it }
        // Drum names are squashed before lookup, so "Closed Hi-Hat", "closed hihat" and
        // "closedhihat" all give 42.
        if (drums) DRUMS_BY_NAME[squashed(said)]?.let { return it }
        problems.add(
            "$where is \"$said\", which is not a pitch: write a number from 0 to " +
                "127 or a name like C4, F#3 or Bb2" +
                (if (drums) ", or a drum like kick, snare or closed hihat." else ".")
        )
        return null
    }

    /**
     * Accepts a program as a number, as whole-number text, or as an instrument name. Returns null
     * after recording why.
     */
    private fun instrumentOf(node: JsonNode, where: String, problems: MutableList<String>): Int? {
        val number = when {
            node.isNumber -> node.doubleValue()
            // Only whole-number text counts as a program. "24.5" is read as a name instead and,
            // matching none, is refused.
            node.isString && node.stringValue().trim().toIntOrNull() != null -> node.stringValue().trim().toDouble()
            else -> null
        }
        if (number == null) {
            val said = node.takeIf { it.isString }?.stringValue()?.trim() ?: ""
            return when (val found = instrumentNamed(said)) {
                is Found.One -> found.program
                is Found.Several -> {
                    problems.add(
                        "$where \"$said\" could be " +
                            found.programs.take(6).joinToString(", ") { "$it ${INSTRUMENTS[it]}" } +
                            "; give the program number or the whole name."
                    )
                    null
                }
                Found.None -> {
                    problems.add(
                        "$where \"$said\" is not a General MIDI instrument; give a " +
                            "program 0 to 127 or a name like \"Acoustic Grand Piano\", " +
                            "\"String Ensemble 1\" or \"Flute\"."
                    )
                    null
                }
            }
        }
        // Numeric programs must be whole and within 0 to 127, so 128 and 24.5 are refused.
        return if (number == floor(number) && number in 0.0..127.0) number.toInt()
        else {
            problems.add("$where is $number; a General MIDI program is 0 to 127, counted from 0 (0 is Acoustic Grand Piano).")
            null
        }
    }

    /** A number given as a number or as numeric text; null when absent, not finite, or not a number at all. */
    private fun number(node: JsonNode, field: String, problems: MutableList<String>, where: String? = null): Double? {
        // `path` yields a missing node rather than null for an absent field, so every branch below
        // can test it.
        val held = node.path(field)
        val at = if (where == null) field else "$where.$field"
        return when {
            held.isMissingNode || held.isNull -> null
            held.isNumber -> held.doubleValue()
            // Numeric text is trimmed first, so " 1.5 " reads as 1.5.
            held.isString -> held.stringValue().trim().toDoubleOrNull() ?: run {
                problems.add("$at is a number; \"${held.stringValue()}\" is not."); null
            }
            else -> {
                problems.add("$at is a number."); null
            }
        }?.takeIf { abs(it) <= Double.MAX_VALUE }
    }

    /**
     * Blank or whitespace-only text counts as absent, as does any value that is not text.
     */
    private fun text(node: JsonNode, field: String): String? = node.path(field).takeIf { it.isString }?.stringValue()?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Returns an array node, or null when there is no array. Text that fails to parse as JSON also
     * gives null.
     */
    private fun listIn(node: JsonNode): JsonNode? = when {
        node.isArray -> node
        // A list may also arrive as JSON text.
        node.isString -> runCatching { mapper.readTree(node.stringValue()) }.getOrNull()?.takeIf { it.isArray }
        else -> null
    }

    /**
     * A single problem is given as it is. Several are joined with a prefix, and only the first
     * eight are spoken: twelve problems show eight and "And 4 more like these."
     */
    private fun refused(problems: List<String>): Made.Refused = Made.Refused(
        if (problems.size == 1) problems.single()
        else "Nothing was written: " + problems.take(MOST_PROBLEMS_SAID).joinToString(" ") +
            (if (problems.size > MOST_PROBLEMS_SAID) " And ${problems.size - MOST_PROBLEMS_SAID} more like these." else "")
    )

    /**
     * `notes` holds every pitch of every chord as its own Note, already in ticks and shifted by
     * `at`.
     */
    private data class Part(val name: String, val drums: Boolean, val program: Int?, val notes: List<Note>)

    /**
     * Start and end are ticks, and end is always later than start.
     */
    private data class Note(val pitch: Int, val start: Long, val end: Long, val velocity: Int)

    /** One track as written: its channel counted from 1, its instrument and how many notes went in. */
    data class Summary(val name: String, val channel: Int, val instrument: String, val notes: Int)

    /** The written file, or why nothing was written. */
    internal sealed interface Made {
        // `sequence` is the one that was written, so a caller can hold on to it and add to it
        // later.
        data class Written(val bytes: ByteArray, val sequence: Sequence, val tracks: List<Summary>, val added: Int) : Made
        data class Refused(val reason: String) : Made
    }

    /**
     * The result of looking up an instrument by name: a single program, several candidates, or
     * none.
     */
    internal sealed interface Found {
        data class One(val program: Int) : Found
        data class Several(val programs: List<Int>) : Found
        data object None : Found
    }

    companion object {
        /** Field names in the asked JSON. */
        const val TEMPO = "tempo"
        const val TIME_SIGNATURE = "timeSignature"
        const val KEY_SIGNATURE = "keySignature"
        const val TRACKS = "tracks"
        const val NAME = "name"
        const val INSTRUMENT = "instrument"
        const val DRUMS = "drums"
        const val NOTES = "notes"
        const val PITCH = "pitch"
        const val START = "start"
        const val DURATION = "duration"
        const val VELOCITY = "velocity"
        const val APPEND = "append"
        const val AT = "at"

        /**
         * Ticks per beat for a new file. An existing file keeps its own.
         */
        const val RESOLUTION = 480
        /**
         * Counted from 0, so this is the General MIDI drum channel 10.
         */
        const val DRUM_CHANNEL = 9
        const val MOST_TRACKS = 16
        const val DEFAULT_VELOCITY = 90
        const val DEFAULT_BPM = 120.0
        const val LEAST_BPM = 4.0
        const val MOST_BPM = 1000.0
        private const val MOST_PROBLEMS_SAID = 8

        /**
         * Meta event types from the Standard MIDI File format.
         */
        private const val SET_TEMPO = 0x51
        private const val TIME_SIGNATURE_META = 0x58
        private const val KEY_SIGNATURE_META = 0x59
        private const val TRACK_NAME = 0x03
        private const val END_OF_TRACK = 0x2F

        /**
         * Semitones above C for each natural note letter.
         */
        private val LETTERS = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)

        /**
         * A letter, up to two sharps or flats, and an octave from -9 to 99.
         */
        private val NOTE_NAME = Regex("^([A-Ga-g])([#b♯♭]{0,2})(-?\\d{1,2})$")

        /** Tonics from seven flats to seven sharps; an index less 7 is the key's sharps, negative for flats. */
        private val MAJOR_KEYS = listOf("Cb", "Gb", "Db", "Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "F#", "C#")

        /**
         * The relative minors of MAJOR_KEYS, in the same order, so an index gives the same count
         * of sharps: A minor is index 7, no sharps.
         */
        private val MINOR_KEYS = listOf("Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "F#", "C#", "G#", "D#", "A#")

        /** Short names for common instruments, already squashed. */
        private val ALIASES = mapOf(
            "piano" to 0,
            "grandpiano" to 0,
            "electricpiano" to 4,
            "rhodes" to 4,
            "organ" to 16,
            "churchorgan" to 19,
            "guitar" to 24,
            "acousticguitar" to 25,
            "electricguitar" to 27,
            "bass" to 33,
            "electricbass" to 33,
            "strings" to 48,
            "choir" to 52,
            "brass" to 61,
            "synth" to 80,
            "synthlead" to 80,
            "pad" to 88,
            "synthpad" to 88,
        )

        /** The General MIDI instruments, indexed by program number. */
        val INSTRUMENTS = listOf(
            "Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano",
            "Honky-tonk Piano", "Electric Piano 1", "Electric Piano 2",
            "Harpsichord", "Clavinet", "Celesta", "Glockenspiel", "Music Box",
            "Vibraphone", "Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
            "Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ",
            "Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
            "Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)",
            "Electric Guitar (clean)", "Electric Guitar (muted)", "Overdriven Guitar",
            "Distortion Guitar", "Guitar Harmonics",
            "Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)",
            "Fretless Bass", "Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
            "Violin", "Viola", "Cello", "Contrabass", "Tremolo Strings",
            "Pizzicato Strings", "Orchestral Harp", "Timpani",
            "String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
            "Choir Aahs", "Voice Oohs", "Synth Choir", "Orchestra Hit",
            "Trumpet", "Trombone", "Tuba", "Muted Trumpet", "French Horn", "Brass Section",
            "Synth Brass 1", "Synth Brass 2",
            "Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Oboe", "English Horn",
            "Bassoon", "Clarinet",
            "Piccolo", "Flute", "Recorder", "Pan Flute", "Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
            "Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
            "Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
            "Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
            "Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
            "FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
            "FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
            "Sitar", "Banjo", "Shamisen", "Koto", "Kalimba", "Bagpipe", "Fiddle", "Shanai",
            "Tinkle Bell", "Agogo", "Steel Drums", "Woodblock", "Taiko Drum", "Melodic Tom",
            "Synth Drum", "Reverse Cymbal",
            "Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet",
            "Telephone Ring", "Helicopter", "Applause", "Gunshot",
        )

        /** Drum notes of channel 10 by their squashed General MIDI names, and by common short names. */
        val DRUMS_BY_NAME = listOf(
            35 to "Acoustic Bass Drum", 36 to "Bass Drum 1", 37 to "Side Stick", 38 to "Acoustic Snare",
            39 to "Hand Clap", 40 to "Electric Snare", 41 to "Low Floor Tom", 42 to "Closed Hi-Hat",
            43 to "High Floor Tom", 44 to "Pedal Hi-Hat", 45 to "Low Tom", 46 to "Open Hi-Hat",
            47 to "Low-Mid Tom", 48 to "Hi-Mid Tom", 49 to "Crash Cymbal 1", 50 to "High Tom",
            51 to "Ride Cymbal 1", 52 to "Chinese Cymbal", 53 to "Ride Bell", 54 to "Tambourine",
            55 to "Splash Cymbal", 56 to "Cowbell", 57 to "Crash Cymbal 2", 58 to "Vibraslap",
            59 to "Ride Cymbal 2", 60 to "Hi Bongo", 61 to "Low Bongo", 62 to "Mute Hi Conga",
            63 to "Open Hi Conga", 64 to "Low Conga", 65 to "High Timbale", 66 to "Low Timbale",
            67 to "High Agogo", 68 to "Low Agogo", 69 to "Cabasa", 70 to "Maracas",
            71 to "Short Whistle", 72 to "Long Whistle", 73 to "Short Guiro", 74 to "Long Guiro",
            75 to "Claves", 76 to "Hi Wood Block", 77 to "Low Wood Block", 78 to "Mute Cuica",
            79 to "Open Cuica", 80 to "Mute Triangle", 81 to "Open Triangle",
        ).associate { (note, name) -> squashed(name) to note } + mapOf(
            "kick" to 36, "bassdrum" to 36, "snare" to 38, "rimshot" to 37, "clap" to 39,
            "hihat" to 42, "closedhihat" to 42, "pedalhihat" to 44, "openhihat" to 46,
            "crash" to 49, "ride" to 51, "tom" to 47, "lowtom" to 45, "midtom" to 47,
            "hightom" to 50, "floortom" to 41, "triangle" to 81,
        )

        /**
         * Rounds to the nearest tick: 1.5 beats at 480 is 720, and 1/3 beat is 160.
         */
        private fun ticks(resolution: Int, beats: Double): Long = Math.round(beats * resolution)

        private fun meta(type: Int, data: ByteArray): MetaMessage = MetaMessage(type, data, data.size)

        private fun isEnd(message: MidiMessage) = message is MetaMessage && message.type == END_OF_TRACK

        /** Note-offs first, then meta events, then other channel messages, then note-ons. */
        private fun rank(message: MidiMessage) = when {
            // A note-on with velocity 0 also ends a note, so it ranks with note-offs. At a shared
            // tick, ending first keeps a repeated pitch from being cut off by its own earlier
            // note-off.
            message is ShortMessage && (message.command == ShortMessage.NOTE_OFF || (message.command == ShortMessage.NOTE_ON && message.data2 == 0)) -> 0
            message is MetaMessage -> 1
            message is ShortMessage && message.command == ShortMessage.NOTE_ON -> 3
            else -> 2
        }

        /**
         * Middle C is C4. Octave 4 gives (4 + 1) × 12 = 60, so "F#3" is 48 + 5 + 1 = 54 and "Bb2"
         * is 36 + 11 − 1 = 46.
         */
        fun noteNumber(said: String): Int? {
            // The letter may be lowercase, so "bb2" reads as B flat 2.
            val m = NOTE_NAME.matchEntire(said.trim()) ?: return null
            val (letter, accidentals, octave) = m.destructured
            val shift = accidentals.sumOf { if (it == '#' || it == '♯') 1 else -1 }
            val number = (octave.toInt() + 1) * 12 + LETTERS.getValue(letter.uppercase()[0]) + shift
            // Names outside 0 to 127, such as "G9" at 127 + 0 = 127 passing and "A9" at 129
            // failing, give null.
            return number.takeIf { it in 0..127 }
        }

        /** Sharps (negative for flats) for the key, and 0 for major or 1 for minor, as the file stores them. */
        fun keyOf(said: String): Pair<Int, Int>? {
            // Exactly two words are needed, a tonic and major or minor, in any spacing or case.
            val words = said.trim().split(Regex("\\s+"))
            if (words.size != 2) return null
            // Only the letter is uppercased, so "f#" becomes "F#" while the flat sign stays
            // lowercase, as in "Bb".
            val tonic = words[0].replaceFirstChar { it.uppercaseChar() }
            return when (words[1].lowercase()) {
                "major" -> MAJOR_KEYS.indexOf(tonic).takeIf { it >= 0 }?.let { it - 7 to 0 }
                "minor" -> MINOR_KEYS.indexOf(tonic).takeIf { it >= 0 }?.let { it - 7 to 1 }
                else -> null
            }
        }

        /** A count from 1 to 32 over a power of two up to 32. */
        fun metreOf(said: String): Pair<Int, Int>? {
            // For example "6/8" gives (6, 8), while "6/7", "0/4" and "4" give null.
            val parts = said.trim().split('/')
            if (parts.size != 2) return null
            val count = parts[0].trim().toIntOrNull()
            val unit = parts[1].trim().toIntOrNull()
            return if (count != null && unit != null && count in 1..32 && unit in setOf(1, 2, 4, 8, 16, 32)) count to unit else null
        }

        /**
         * Lowercases and keeps only letters and digits, so "Electric Guitar (jazz)" becomes
         * "electricguitarjazz".
         */
        private fun squashed(said: String): String = said.lowercase().filter { it.isLetterOrDigit() }

        /**
         * Matches in order: a whole squashed name, then an alias, then any names containing the
         * text. "flute" is 73 by whole name, "piano" is 0 by alias, and "sax" gives programs 64 to
         * 67.
         */
        fun instrumentNamed(said: String): Found {
            val asked = squashed(said)
            if (asked.isEmpty()) return Found.None
            INSTRUMENTS.indexOfFirst { squashed(it) == asked }.takeIf { it >= 0 }?.let { return Found.One(it) }
            ALIASES[asked]?.let { return Found.One(it) }
            // A substring search, so "trumpet" matching both Trumpet and Muted Trumpet never
            // reaches here, because the whole-name match above finds 56 first.
            val holding = INSTRUMENTS.indices.filter { asked in squashed(INSTRUMENTS[it]) }
            return when (holding.size) {
                0 -> Found.None
                1 -> Found.One(holding.single())
                else -> Found.Several(holding)
            }
        }
    }
}
