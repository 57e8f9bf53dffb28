package io.telrarel.orknux.shell

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer

/**
 * Audio for the Shell: making the bundled sound library loadable, opening a
 * microphone, checking for an audio output, and turning audio into PCM and
 * PCM into WAV.
 */
object Sound {

    /** What the microphone records in: 16 kHz, 16-bit, mono, signed little-endian. */
    val RECORDING = AudioFormat(16_000f, 16, 1, true, false)

    /** Formats tried in order when opening the microphone, best first. */
    private val FALLBACKS = listOf(
        RECORDING,
        AudioFormat(48_000f, 16, 1, true, false),
        AudioFormat(44_100f, 16, 1, true, false),
    )

    private const val RESOURCES = "/io/telrarel/orknux/shell/sound/"

    /** Remembered outcome of [prepare]: empty when the sound library is ready,
     *  otherwise the reason it is not. `null` until the first attempt. */
    @Volatile
    private var prepared: String? = null

    /** `true` when this process runs as a GraalVM native image. */
    private val isNative
        get() = System.getProperty("org.graalvm.nativeimage.imagecode") == "runtime"

    /** Makes the sound library loadable in a native image, returning `null`
     *  when it is, or the reason it is not. Only the first call does the work;
     *  later calls return the remembered outcome. */
    @Synchronized
    fun prepare(): String? {
        if (!isNative) return null
        // A remembered empty string means an earlier call succeeded, so it is returned as null; a
        // remembered reason is returned again without retrying.
        prepared?.let { return it.ifEmpty { null } }

        val problem = runCatching { prepareNative() }
            .fold({ it }, { it.message ?: it.javaClass.simpleName })
        // Failures are remembered as well as successes, so a broken setup is not retried on every
        // call.
        prepared = problem.orEmpty() // empty stands for "prepared"
        return problem
    }

    /** Finds the library next to the executable, or otherwise copies it from
     *  the resources into a versioned directory under the configuration
     *  directory, and points the library search path at it. */
    private fun prepareNative(): String? {
        val library = if (Platform.isWindows()) "jsound.dll" else "libjsound.so"

        var directory: Path? = null
        // The executable's path may be unknown; then the resource copy is used instead.
        ProcessHandle.current().info().command().ifPresent {
            val beside = Path.of(it).toAbsolutePath().parent
            if (beside != null && Files.isRegularFile(beside.resolve(library))) directory = beside
        }

        if (directory == null) {
            val copy = Sound::class.java.getResourceAsStream(RESOURCES + library)?.use {
                it.readAllBytes()
            } ?: return "this build of the Shell carries no sound library ($library)"

            // The version in the path keeps libraries from different builds apart.
            val dir = ConfigPaths.configFile().parent.resolve("sound").resolve(Version.VERSION)
            Files.createDirectories(dir)
            // Permission failures are ignored, so a file system without POSIX permissions still
            // gets the library.
            runCatching {
                if (!Platform.isWindows()) {
                    Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"))
                }
            }

            // Rewritten only when missing or different, and moved into place atomically.
            val target = dir.resolve(library)
            // Comparing contents lets a second run reuse the copy and replaces a stale or
            // truncated one left by an earlier process.
            if (!(Files.isRegularFile(target) && Files.readAllBytes(target).contentEquals(copy))) {
                // The temporary file sits in the same directory as the target so the atomic move
                // stays within one file system.
                val part = Files.createTempFile(dir, library, ".part")
                Files.write(part, copy)
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }
            directory = dir
        }

        val loadFrom = directory!!.toString()

        // The library's directory goes first on the search path.
        val path = System.getProperty("java.library.path") ?: ""
        // Prepending keeps any existing search path while making this directory win over
        // same-named libraries elsewhere.
        System.setProperty("java.library.path", if (path.isEmpty()) loadFrom else loadFrom + File.pathSeparator + path)

        // A native image may have no java.home; point it at the library's directory.
        if (System.getProperty("java.home").isNullOrEmpty()) {
            System.setProperty("java.home", loadFrom)
        }

        return null
    }

    /** A microphone, already open and running, or the reason there is none,
     *  in plain words. A WAV file named by `ORKNUX_SHELL_MICROPHONE` stands in
     *  for the microphone when set. */
    fun microphone(env: Map<String, String> = System.getenv()): Result<Microphone> {
        return runCatching<Microphone> {

        // A recording in place of a real microphone.
        env["ORKNUX_SHELL_MICROPHONE"]?.takeIf { it.isNotBlank() }?.let { path ->
            check(Files.isRegularFile(Path.of(path))) { "ORKNUX_SHELL_MICROPHONE names $path, which is not there" }
            val pcm = decode(Files.readAllBytes(Path.of(path)), "audio/wav")
                ?: error("$path is not a WAV recording")
            return@runCatching RecordingMicrophone(pcm)
        }

        // The sound library has to be loadable before any line is asked for.
        prepare()?.let { error(it) }

        var last: Throwable? = null
        for (format in FALLBACKS) {
            try {
                val line = AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, format)) as TargetDataLine

                // A buffer of a fifth of a second.
                val buffer = (format.frameRate * format.frameSize / 5).toInt()
                line.open(format, buffer)
                line.start()
                return@runCatching LineMicrophone(line, format)
            } catch (e: Exception) {
                // Only the last failure is kept, so the reported reason belongs to the final
                // format tried.
                last = e
            }
        }
        error(last?.message ?: "no microphone answered")
        }.recoverCatching {
            error(plainly(it, "microphone"))
        }
    }

    /** `null` when there is an audio output to speak through, the reason why
     *  not otherwise. */
    fun speakers(): String? = runCatching {
        // An unloadable sound library is reported as is rather than as a missing output.
        prepare()?.let { return it }

        val format = AudioFormat(24_000f, 16, 1, true, false)
        val line = DataLine.Info(SourceDataLine::class.java, format)
        check(AudioSystem.isLineSupported(line)) { "no audio output answered" }
    }.fold({ null }, { plainly(it, "audio output") })

    /** A device failure as a sentence for the user. */
    private fun plainly(failure: Throwable, what: String): String {
        val said = failure.message.orEmpty()
        return when {
            // This prefix is how AudioSystem words a request no device can satisfy.
            said.startsWith("No line matching") -> "no $what was found"
            said.isBlank() -> "the $what could not be opened (${failure.javaClass.simpleName})"
            else -> said
        }
    }

    /** Wraps raw PCM in [format] as a WAV file. */
    fun wav(pcm: ByteArray, format: AudioFormat = RECORDING): ByteArray {
        val out = ByteArrayOutputStream(pcm.size + 64)
        AudioInputStream(
            ByteArrayInputStream(pcm), format,
            (pcm.size / format.frameSize).toLong(),
        ).use { AudioSystem.write(it, AudioFileFormat.Type.WAVE, out) }
        return out.toByteArray()
    }

    /** Turns audio into 16-bit signed little-endian PCM, or `null` when it
     *  cannot be decoded. MP3 goes through its own decoder, everything else
     *  through [AudioSystem]. */
    fun decode(audio: ByteArray, contentType: String?): Pcm? {
        val type = (contentType ?: "").lowercase()
        // The content type is checked first; the byte sniff catches MP3 sent without a usable
        // type.
        val isMp3 = "mpeg" in type || "mp3" in type || looksLikeMp3(audio)

        if (isMp3) return mp3(audio)

        return runCatching {
            AudioSystem.getAudioInputStream(ByteArrayInputStream(audio)).use { source ->
                val wanted = AudioFormat(source.format.sampleRate, 16, source.format.channels, true, false)
                // Conversion is skipped when the source is already 16-bit signed little-endian at
                // its own rate and channel count.
                val stream = if (source.format.matches(wanted)) source else AudioSystem.getAudioInputStream(wanted, source)
                Pcm(stream.readAllBytes(), wanted)
            }
        }.getOrNull()
    }

    /** Whether the bytes start with an ID3 tag or an MPEG frame sync. */
    private fun looksLikeMp3(audio: ByteArray): Boolean =
        audio.size > 3 && (
            audio[0] == 'I'.code.toByte() && audio[1] == 'D'.code.toByte() && audio[2] == '3'.code.toByte() ||
            audio[0].toInt() and 0xFF == 0xFF && audio[1].toInt() and 0xE0 == 0xE0
        )

    private fun mp3(audio: ByteArray): Pcm? {
        val bitstream = Bitstream(ByteArrayInputStream(audio))
        val decoder = Decoder()
        // The output buffer starts at ten times the input size as a guess at the decoded size.
        val rawAudio = ByteArrayOutputStream(audio.size * 10)

        var format: AudioFormat? = null

        // A decoding error ends the stream; what was decoded up to then is kept.
        try {
            while (true) {
                val header = bitstream.readFrame() ?: break
                val samples = decoder.decodeFrame(header, bitstream) as SampleBuffer
                // The format is taken from the first decoded frame only; later frames are assumed
                // to match it.
                if (format == null) {
                    format = AudioFormat(decoder.outputFrequency.toFloat(), 16, decoder.outputChannels, true, false)
                }
                val pcm = samples.buffer
                // Each 16-bit sample is written low byte first, giving little-endian PCM.
                repeat(samples.bufferLength) { i ->
                    val s = pcm[i].toInt()
                    rawAudio.write(s and 0xFF)
                    rawAudio.write(s shr 8 and 0xFF)
                }
                bitstream.closeFrame()
            }
        } catch (e: Exception) {
        } finally {
            runCatching { bitstream.close() }
        }

        // No decoded frame leaves the format null, so empty or undecodable input yields null.
        return format?.let { Pcm(rawAudio.toByteArray(), it) }
    }
}
