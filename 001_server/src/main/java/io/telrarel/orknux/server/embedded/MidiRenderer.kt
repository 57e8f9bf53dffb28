package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.nio.file.Files
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage
import javax.sound.midi.Soundbank
import javax.sound.midi.Synthesizer
import javax.sound.midi.SysexMessage
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.ceil
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

/**
 * Renders a MIDI file to audio offline, on the server.
 *
 * The synthesis is the JDK's own software synthesizer, played through the configured SoundFont when one
 * reads. WAV is written by the JDK; FLAC and MP3 are encoded through ffmpeg. The longest piece, the sample
 * rate and the MP3 bitrate come from [tuning].
 */
@Component
class MidiRenderer(
    private val tuning: Tuning,
    @param:Value("\${orknux.music.soundfont:}") private val soundfont: String,
) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    /** The outcome of a render: the bytes and what they say of themselves, or the one-line reason. */
    sealed interface Rendered {
        data class Made(
            val bytes: ByteArray,
            val contentType: String,
            val extension: String,
            val seconds: Double,
            val sampleRate: Int,
            val channels: Int,
            /** The name of the soundbank that played. */
            val soundbank: String,
            val soundfont: Boolean,
            /** Why the JDK's small bank played instead, when it did; null when the configured bank is playing. */
            val soundbankNote: String?,
            /** The coding the MP3 was made at, set only when [extension] is mp3. */
            val bitrateKbits: Int?,
        ) : Rendered

        data class Refused(val reason: String) : Rendered
    }

    /** Why this server cannot make renders, or null when it can. */
    fun unavailable(): String? =
        runCatching {
            // A missing class throws here and is reported through getOrElse as having no
            // synthesizer.
            Class.forName(AUDIO_SYNTHESIZER).let { synth ->
                if (!synth.module.isExported(synth.packageName, MidiRenderer::class.java.module)) {
                    "This server's Java was started without --add-exports java.desktop/com.sun.media.sound=ALL-UNNAMED, " +
                        "which rendering MIDI offline needs. The server's jar asks for it when started with java -jar."
                } else {
                    null
                }
            }
        }
            .getOrElse { cause ->
                "This server's Java has no software synthesizer to render MIDI with: " +
                    (cause.message ?: cause::class.java.simpleName)
            }

    /** Why the ffmpeg encoders will not load on this host, or null when they will. */
    fun encoderUnavailable(): String? =
        runCatching {
            // Loading avutil loads the ffmpeg natives.
            quiet
        }
            .fold(
                onSuccess = { null },
                onFailure = { cause ->
                    "This server cannot encode audio on ${System.getProperty("os.name")} ${System.getProperty("os.arch")}: " +
                        "${cause.message ?: cause::class.java.simpleName}. WAV needs no encoder."
                },
            )

    // Loaded on first use; keeps ffmpeg's log to errors.
    private val quiet by lazy { avutil.av_log_set_level(16) }

    /**
     * Renders [midi] to [format], honouring the administrators' tuning. A format it does not make, a missing
     * synthesizer or encoder, an unreadable file or a piece too long is refused with a reason.
     */
    fun render(
        midi: ByteArray,
        format: String,
    ): Rendered {
        // The name is trimmed and lowercased, so " MP3" is accepted as mp3.
        val wanted = FORMATS[format.trim().lowercase()]
        if (wanted == null) {
            return Rendered.Refused(
                "$format is not a format this renders: it makes ${FORMATS.keys.joinToString(", ")}.",
            )
        }

        // This is checked before the file is parsed, so a server that cannot synthesise gives that
        // reason first.
        unavailable()?.let { return Rendered.Refused(it) }
        // Only FLAC and MP3 need the ffmpeg natives; WAV can still be made on a host where they do
        // not load.
        if (wanted.codec != null) encoderUnavailable()?.let { return Rendered.Refused(it) }

        val sequence =
            runCatching { MidiSystem.getSequence(ByteArrayInputStream(midi)) }.getOrElse { cause ->
                return Rendered.Refused(
                    "That is not a MIDI file this can read: ${cause.message ?: cause::class.java.simpleName}.",
                )
            }

        // The cap is compared against the score's own length, without the tail.
        val longest = sequence.microsecondLength / 1_000_000.0
        val cap = tuning.get(Tunable.MIDI_RENDER_LONGEST_SECONDS)
        if (longest > cap) {
            return Rendered.Refused(
                "That piece plays for ${MidiCapability.number(longest)} seconds, and the longest this " +
                    "server renders is $cap (an administrator sets it as ${Tunable.MIDI_RENDER_LONGEST_SECONDS.label}).",
            )
        }

        val sampleRate = tuning.get(Tunable.MIDI_RENDER_SAMPLE_RATE)
        val bitrate = tuning.get(Tunable.MIDI_RENDER_MP3_KBITS)
        val bank = bank()
        // Frames include the two-second tail, rounded up. A 60 s piece at 44100 Hz gives ceil(62 ×
        // 44100) = 2,734,200 frames, or 10,936,800 bytes of 16-bit stereo PCM.
        val frames = ceil((sequence.microsecondLength / 1_000_000.0 + TAIL_SECONDS) * sampleRate).toLong()

        // A WAV is header plus PCM, so its whole bytes are known before it is built.
        if (wanted.codec == null && frames * FRAME_BYTES > Int.MAX_VALUE - WAV_HEADER_ROOM - 8) {
            return Rendered.Refused(
                "That piece plays for ${MidiCapability.number(longest)} seconds, which as a WAV at " +
                    "$sampleRate Hz is more than one file this server holds; ask for FLAC or MP3 instead.",
            )
        }

        val bytes =
            synthesised(sequence, sampleRate, frames, bank.soundbank) { source ->
                if (wanted.codec == null) wav(source) else encode(source, sampleRate, wanted, bitrate)
            }
        return Rendered.Made(
            bytes = bytes,
            contentType = wanted.contentType,
            extension = wanted.extension,
            seconds = frames.toDouble() / sampleRate,
            sampleRate = sampleRate,
            channels = CHANNELS,
            soundbank = bank.name,
            soundfont = bank.soundbank != null,
            soundbankNote = bank.note,
            bitrateKbits = bitrate.takeIf { wanted.extension == "mp3" },
        )
    }

    /** The soundbank a render plays through, and why it is not the configured one when it is not. */
    private data class Bank(
        val soundbank: Soundbank?,
        val name: String,
        val note: String?,
    )

    /**
     * The soundbank the render plays through: the configured SoundFont, or the JDK's bank, named as such,
     * when none is configured or it cannot be read.
     */
    private fun bank(): Bank {
        val path = soundfont.trim()
        val jdk = "the JDK's built-in General MIDI bank"
        if (path.isEmpty()) {
            return Bank(
                null,
                jdk,
                note =
                    "No SoundFont is configured (ORKNUX_MUSIC_SOUNDFONT), so the " +
                        "JDK's small built-in bank played it.",
            )
        }
        val file = File(path)
        return runCatching { MidiSystem.getSoundbank(file) }
            .fold(
                onSuccess = { bank ->
                    Bank(bank, bank.name?.trim()?.ifEmpty { null } ?: file.name, note = null)
                },
                onFailure = { cause ->
                    log.warn("The SoundFont {} could not be read, so the built-in bank played: {}", path, cause.message)
                    Bank(
                        null,
                        jdk,
                        note =
                            "The configured SoundFont $path could not be read " +
                                "(${cause.message ?: cause::class.java.simpleName}), so the JDK's built-in bank played it.",
                    )
                },
            )
    }

    /**
     * The piece played through the JDK's own software synthesizer into one [AudioInputStream], and handed
     * to [into] before the synthesizer closes.
     *
     * The stream is sized to [frames] frames, since the synthesizer's own stream does not end.
     */
    private fun <T> synthesised(
        sequence: Sequence,
        sampleRate: Int,
        frames: Long,
        soundbank: Soundbank?,
        into: (AudioInputStream) -> T,
    ): T {
        val format = AudioFormat(sampleRate.toFloat(), 16, CHANNELS, true, false)
        val synth = Class.forName(SOFT_SYNTHESIZER).getConstructor().newInstance() as Synthesizer
        val openStream =
            Class
                .forName(AUDIO_SYNTHESIZER)
                .getMethod("openStream", AudioFormat::class.java, Map::class.java)
        // openStream is reached by reflection because AudioSynthesizer is not public API. This is
        // why unavailable() checks that its package is exported to this module.
        val sound = openStream.invoke(synth, format, null) as AudioInputStream
        return try {
            // Without a soundbank the synthesizer plays its own default instruments.
            soundbank?.let { synth.loadAllInstruments(it) }
            val receiver = synth.receiver
            // Each message is sent with its time stamp, so the score plays at its own timing.
            timed(sequence).forEach { (micros, message) -> receiver.send(message, micros) }
            // The synthesizer's stream never ends by itself, so this wrapper is what makes reading
            // stop after exactly frames frames.
            into(AudioInputStream(sound, format, frames))
        } finally {
            // Closing the stream is allowed to fail so that synth.close() still always runs.
            runCatching { sound.close() }
            synth.close()
        }
    }

    /**
     * The file's channel and system-exclusive messages with the time each plays at, in microseconds from its
     * start.
     *
     * Ticks per beat are converted through the set-tempo messages as they come, from any track; a file timed
     * in ticks per frame converts at its fixed rate.
     */
    private fun timed(sequence: Sequence): List<Pair<Long, MidiMessage>> {
        // Events from all tracks are merged into one timeline. sortedBy is stable, so events on
        // the same tick keep their track order and their order within each track.
        val sorted = sequence.tracks.flatMap { track -> (0 until track.size()).map { track.get(it) } }.sortedBy { it.tick }
        if (sequence.divisionType != Sequence.PPQ) {
            // For SMPTE timing, divisionType is frames per second and resolution is ticks per
            // frame. At 25 × 40 = 1000 ticks a second, tick 500 plays at 500,000 µs.
            val perSecond = sequence.divisionType.toDouble() * sequence.resolution
            return sorted
                .filter { it.message is ShortMessage || it.message is SysexMessage }
                .map { Pair(Math.round((it.tick / perSecond) * 1_000_000.0), it.message) }
        }
        val perBeat = sequence.resolution.toDouble()
        // 500,000 µs per beat, that is 120 beats a minute, holds until the first set-tempo
        // message.
        var microsPerBeat = DEFAULT_TEMPO
        var tick = 0L
        var micros = 0.0
        val timed = ArrayList<Pair<Long, MidiMessage>>()
        for (event in sorted) {
            // The time since the last event is counted at the tempo in force before this event. A
            // tempo change therefore takes effect only from its own tick onward. At 480 ticks per
            // beat and 500,000 µs a beat, 960 ticks add 1,000,000 µs.
            micros += (event.tick - tick) / perBeat * microsPerBeat
            tick = event.tick
            val message = event.message
            if (message is MetaMessage && message.type == SET_TEMPO && message.data.size >= 3) {
                val set = message.data
                // The tempo is a 24-bit big-endian count of microseconds per beat. Each byte is
                // masked so that a high bit does not sign-extend.
                val said = ((set[0].toInt() and 0xFF) shl 16) or ((set[1].toInt() and 0xFF) shl 8) or (set[2].toInt() and 0xFF)
                // A tempo of zero is ignored, so that time keeps moving forward.
                if (said > 0) microsPerBeat = said
                // Meta messages are never sent to the synthesizer; only channel and
                // system-exclusive messages play.
                continue
            }
            if (message is ShortMessage || message is SysexMessage) {
                timed += Pair(Math.round(micros), message)
            }
        }
        return timed
    }

    /** The PCM as an uncompressed WAV, in memory. */
    private fun wav(source: AudioInputStream): ByteArray {
        val out = ByteArrayOutputStream()
        AudioSystem.write(source, AudioFileFormat.Type.WAVE, out)
        return out.toByteArray()
    }

    /**
     * The PCM encoded to FLAC or MP3 through the ffmpeg encoders. The encoder writes to a temporary file,
     * which is read back and deleted.
     */
    private fun encode(
        source: AudioInputStream,
        sampleRate: Int,
        format: Format,
        bitrateKbits: Int,
    ): ByteArray {
        // Loads the ffmpeg natives and keeps their log to errors.
        quiet
        val out = Files.createTempFile("orknux-midi-", ".${format.extension}")
        try {
            // use closes the recorder even when recording throws partway through.
            FFmpegFrameRecorder(out.toFile(), CHANNELS).use { recorder ->
                recorder.format = format.muxer
                // encode is only reached when the format has a codec.
                recorder.audioCodec = requireNotNull(format.codec)
                recorder.sampleRate = sampleRate
                recorder.audioChannels = CHANNELS
                // The tuning is in kilobits per second and the recorder takes bits per second, so
                // 192 becomes 192,000.
                if (format.extension == "mp3") recorder.audioBitrate = bitrateKbits * 1000
                recorder.start()

                val buffer = ByteArray(16384)
                var read: Int
                // readNBytes returns 0 only at the end of the stream, which is capped at frames
                // frames.
                while (source.readNBytes(buffer, 0, buffer.size).also { read = it } > 0) {
                    // Each 16-bit sample is two little-endian bytes. An odd trailing byte is
                    // dropped rather than read as half a sample.
                    val samples = ShortArray(read / 2)
                    ByteBuffer
                        .wrap(buffer, 0, read - read % 2)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer()
                        .get(samples)
                    recorder.recordSamples(sampleRate, CHANNELS, ShortBuffer.wrap(samples))
                }
                recorder.stop()
            }
            return Files
                .readAllBytes(out)
        } finally {
            // The temporary file is deleted whether encoding succeeded or threw.
            Files
                .deleteIfExists(out)
        }
    }

    /** How a format is made. */
    private data class Format(
        val extension: String,
        val contentType: String,
        /** The ffmpeg muxer. */
        val muxer: String,
        /** The ffmpeg encoder, or null for WAV, which the JDK writes instead. */
        val codec: Int?,
    )

    companion object {
        private const val SOFT_SYNTHESIZER = "com.sun.media.sound.SoftSynthesizer"
        private const val AUDIO_SYNTHESIZER = "com.sun.media.sound.AudioSynthesizer"
        private const val CHANNELS = 2
        private const val FRAME_BYTES = CHANNELS * 2 // 16-bit
        private const val BLOCK_FRAMES = 4096
        private const val WAV_HEADER_ROOM = 1024
        private const val SET_TEMPO = 0x51
        private const val DEFAULT_TEMPO = 500_000

        /** The ring after the last note, so it is not cut off. */
        private const val TAIL_SECONDS = 2.0

        /**
         * A linked map keeps this order, so the formats are listed in refusals and in FORMAT_NAMES
         * in the same order.
         */
        private val FORMATS =
            linkedMapOf(
                // AV_CODEC_ID_FLAC and AV_CODEC_ID_MP3, by number.
                "flac" to Format("flac", "audio/flac", "flac", avcodecId { 0x1500C }),
                "mp3" to Format("mp3", "audio/mpeg", "mp3", avcodecId { 0x15001 }),
                "wav" to Format("wav", "audio/wav", "wav", null),
            )

        /** The id [id] gives, or -1 when it fails. */
        private fun avcodecId(id: () -> Int): Int = runCatching { id() }.getOrDefault(-1)

        /** The formats a ?mime= value may ask for. */
        val FORMAT_NAMES: Set<String>
            get() = FORMATS.keys
    }
}
