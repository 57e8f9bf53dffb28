package io.telrarel.orknux.server.design

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import javax.imageio.ImageIO
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameFilter
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame
import org.bytedeco.javacv.Java2DFrameConverter

/**
 * Reading and writing video through JavaCV's FFmpeg bindings.
 */
object VideoFrames {

    const val MP4 = "mp4"
    const val WEBM = "webm"
    const val GIF = "gif"
    const val MATROSKA = "matroska"

    /** The stream time of a JavaCV frame is microseconds. */
    private const val MICROS = 1_000_000.0

    /** The rate used when a stream refuses to say which one it is recorded at. */
    private const val FALLBACK_FPS = 25.0

    /** The least video bitrate a transcode is encoded at. */
    private const val LEAST_BITRATE = 250_000

    /** The AAC bitrate used when the source does not say what it was encoded at. */
    private const val AAC_BITRATE = 128_000

    /** The sample rate used when the source does not give one, and always for Opus. */
    private const val OPUS_RATE = 48_000

    /** Lowers FFmpeg's own logging to errors, once. */
    private val quiet: Unit by lazy { avutil.av_log_set_level(avutil.AV_LOG_ERROR) }

    /**
     * Why the libraries cannot read video on this machine, or null when they can.
     */
    fun unavailable(): String? = try {
        quiet
        null
    } catch (failure: Throwable) {
        val os = System.getProperty("os.name")
        val arch = System.getProperty("os.arch")
        val detail = failure.message ?: failure.javaClass.simpleName
        "This server cannot read video on $os $arch: $detail"
    }

    /** What a container says about itself, read without decoding a frame. */
    data class Probe(val width: Int, val height: Int, val fps: Double, val hasAudio: Boolean, val format: String?)

    /** Reads what a container says about itself, without decoding a frame. */
    fun probe(file: Path): Probe {
        quiet
        return FFmpegFrameGrabber(file.toFile()).use { grabber ->
            grabber.start()
            Probe(grabber.imageWidth, grabber.imageHeight, grabber.frameRate, grabber.audioChannels > 0, grabber.format)
        }
    }

    /** The first picture of the video as a PNG, for its poster; null when it has none that reads. */
    fun poster(file: Path): ByteArray? {
        quiet
        return FFmpegFrameGrabber(file.toFile()).use { grabber ->
            grabber.start()
            val image = Java2DFrameConverter().use { converter -> grabber.grabImage()?.let { converter.convert(it) } }
            grabber.stop()
            image?.let { picture -> java.io.ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray() }
        }
    }

    /** How long the video plays, in seconds; null when the container does not say. */
    fun seconds(file: Path): Double? {
        quiet
        return FFmpegFrameGrabber(file.toFile()).use { grabber ->
            grabber.start()
            grabber.lengthInTime.takeIf { it > 0 }?.let { it / MICROS }
        }
    }

    /**
     * Writes every frame of the video as its own PNG, named as [framePath] names them, and returns how many there were.
     */
    fun explode(file: Path, into: Path, onFrame: (Int) -> Unit = {}): Int {
        quiet
        Files.createDirectories(into)
        var count = 0
        FFmpegFrameGrabber(file.toFile()).use { grabber ->
            grabber.start()
            Java2DFrameConverter().use { converter ->
                while (true) {
                    val frame = grabber.grabImage() ?: break
                    // A frame the converter cannot turn into an image is skipped without taking a
                    // number, so the numbering stays without gaps.
                    val image = converter.convert(frame) ?: continue
                    count++
                    ImageIO.write(image, "png", framePath(into, count).toFile())
                    onFrame(count)
                }
            }
            grabber.stop()
        }
        return count
    }

    /**
     * Writes numbered frames, and the audio read from [audioFrom] when there is any, into one video.
     *
     * An MP4 gets H.264 and AAC, any other format VP8 and Opus.
     */
    fun assemble(
        frames: Path,
        count: Int,
        fps: Double,
        width: Int,
        height: Int,
        audioFrom: Path?,
        out: Path,
        format: String,
        bitrate: Int,
    ) {
        quiet
        val inMp4 = format == MP4
        // A source without audio channels is closed at once and treated as no audio, so the
        // recorder is made with 0 channels.
        val audio = audioFrom?.let { source ->
            FFmpegFrameGrabber(source.toFile()).run {
                start()
                if (audioChannels <= 0) {
                    close()
                    null
                } else this
            }
        }
        try {
            FFmpegFrameRecorder(out.toFile(), width, height, audio?.audioChannels ?: 0).use { recorder ->
                recorder.format = format
                recorder.frameRate = fps
                recorder.videoCodec = if (inMp4) avcodec.AV_CODEC_ID_H264 else avcodec.AV_CODEC_ID_VP8
                recorder.pixelFormat = avutil.AV_PIX_FMT_YUV420P
                recorder.videoBitrate = bitrate

                if (audio != null) {
                    recorder.audioCodec = if (inMp4) avcodec.AV_CODEC_ID_AAC else avcodec.AV_CODEC_ID_OPUS
                    // Opus is always written at 48 kHz. AAC keeps the source's rate when it has
                    // one.
                    recorder.sampleRate = if (inMp4 && audio.sampleRate > 0) audio.sampleRate else OPUS_RATE
                    if (audio.audioBitrate > 0) recorder.audioBitrate = audio.audioBitrate
                }
                recorder.start()

                Java2DFrameConverter().use { converter ->
                    var sound = audio?.grabSamples()
                    // Frames are numbered from 1, matching the names `explode` gives them through
                    // framePath.
                    for (seconds in 1..count) {
                        // Frame n is due at (n-1)/fps seconds, in microseconds: at 25 fps frame 26
                        // falls at 1,000,000. Every audio packet stamped at or before that is
                        // written first, so sound and picture stay interleaved in time order.
                        val at = ((seconds - 1) * MICROS / fps).toLong()
                        while (sound != null && sound.timestamp <= at) {
                            recorder.record(sound)
                            sound = audio?.grabSamples()
                        }
                        // A missing or unreadable frame file stops the whole assembly with an
                        // error, rather than skipping a frame and shifting the timing.
                        val image = ImageIO.read(framePath(frames, seconds).toFile())
                            ?: error("Frame $seconds could not be read back")
                        recorder.record(converter.convert(fitted(image, width, height)))
                    }
                    // Audio longer than the frames is still written in full after the last
                    // picture.
                    while (sound != null) {
                        recorder.record(sound)
                        sound = audio?.grabSamples()
                    }
                }
                recorder.stop()
            }
        } finally {
            // Closes the audio grabber even when recording fails; the recorder's own `use` has
            // closed it by then.
            audio?.close()
        }
    }

    /**
     * Re-encodes [file] into [container] as H.264 with AAC sound, at the bitrate the source averaged. A picture never
     * moves the recorder's clock backwards.
     */
    fun transcode(file: Path, out: Path, container: String, onFrame: () -> Unit = {}) {
        quiet
        FFmpegFrameGrabber(file.toFile()).use { grabber ->
            grabber.start()

            val fps = grabber.frameRate.takeIf { it > 0.0 } ?: FALLBACK_FPS

            // The bitrate the source file averaged over its length.
            val seconds = grabber.lengthInTime / MICROS
            // Bits per second over the whole file, audio included: a 10,000,000-byte file of 40
            // seconds gives 2,000,000. A zero or unknown length gives 0, which the floor below
            // raises.
            val bitrate = if (seconds > 0) (Files.size(file) * 8 / seconds).toLong() else 0L

            // H.264 in YUV420P needs even sides, so odd sizes are rounded down, and anything below
            // 2 becomes 2.
            FFmpegFrameRecorder(out.toFile(), even(grabber.imageWidth), even(grabber.imageHeight), grabber.audioChannels)
                .use { recorder ->
                    recorder.format = container
                    recorder.frameRate = fps
                    recorder.videoCodec = avcodec.AV_CODEC_ID_H264
                    recorder.pixelFormat = avutil.AV_PIX_FMT_YUV420P
                    // Kept between LEAST_BITRATE and Int.MAX_VALUE so the Long fits the recorder's
                    // Int field.
                    recorder.videoBitrate = bitrate.coerceIn(LEAST_BITRATE.toLong(), Int.MAX_VALUE.toLong()).toInt()
                    if (grabber.audioChannels > 0) {
                        recorder.audioCodec = avcodec.AV_CODEC_ID_AAC
                        // AAC falls back to the same 48 kHz rate kept in OPUS_RATE when the source
                        // gives none.
                        recorder.sampleRate = grabber.sampleRate.takeIf { it > 0 } ?: OPUS_RATE
                        recorder.audioBitrate = grabber.audioBitrate.takeIf { it > 0 } ?: AAC_BITRATE
                    }
                    recorder.start()

                    while (true) {
                        val frame = grabber.grab() ?: break
                        when {
                            frame.image != null -> {
                                // The recorder's clock only ever moves forward to a picture's own
                                // timestamp. A frame stamped earlier than the clock is recorded at
                                // the current time instead of rewinding it.
                                if (frame.timestamp > recorder.timestamp) recorder.timestamp = frame.timestamp
                                recorder.record(frame, grabber.pixelFormat)
                                onFrame()
                            }
                            frame.samples != null -> recorder.record(frame)
                            else -> {}
                        }
                    }
                    recorder.stop()
                }
            grabber.stop()
        }
    }

    /**
     * The width and height a GIF is written at: no wider than [widest], and both kept even and at least 2.
     */
    fun gifSize(width: Int, height: Int, widest: Int): Pair<Int, Int> =
        if (width <= widest) even(width) to even(height)
        else even(widest) to even(Math.round(height.toDouble() * widest / width).toInt())

    /**
     * Rounds down to even, with 2 as the floor: 7 gives 6, 1 gives 2.
     */
    private fun even(side: Int): Int = side.coerceAtLeast(2) / 2 * 2

    /**
     * Reads [file] through once for a palette taken from all of it, and once again to write the film through it.
     */
    fun toGif(file: Path, out: Path, mostFps: Int, widest: Int, onFrame: () -> Unit = {}) {
        quiet
        val (sourceFps, width, height) = FFmpegFrameGrabber(file.toFile()).use { grabber ->
            grabber.start()
            Triple(grabber.frameRate.takeIf { it > 0.0 } ?: FALLBACK_FPS, grabber.imageWidth, grabber.imageHeight)
        }
        // The GIF never runs faster than the source: with a 30 fps cap and a 24 fps source, 24 is
        // used.
        val fps = minOf(mostFps.toDouble(), sourceFps)
        val (gifWidth, gifHeight) = gifSize(width, height, widest)
        // Locale.ROOT keeps the decimal point a dot, which the filter syntax requires.
        val shaped = String.format(Locale.ROOT, "fps=%.3f,scale=%d:%d:flags=lanczos", fps, gifWidth, gifHeight)

        // First pass: the whole film goes through palettegen, so one palette covers every frame.
        val palette = eachFrame(file) { grabber, frames ->
            FFmpegFrameFilter("$shaped,palettegen=stats_mode=full", width, height).use { generator ->
                generator.pixelFormat = grabber.pixelFormat
                generator.frameRate = sourceFps
                generator.start()
                frames { generator.push(it, grabber.pixelFormat) }
                // Pushing null ends the input; palettegen gives its single palette image only
                // after that.
                generator.push(null)
                val made = generator.pullImage() ?: error("FFmpeg made no palette for the video")
                // The buffer is duplicated so reading it leaves the filter frame's position
                // untouched, and the bytes are copied out because the filter's memory is freed
                // when it closes.
                val image = (made.image[0] as ByteBuffer).duplicate()
                val bytes = ByteArray(image.remaining())
                image.get(bytes)
                Palette(bytes, made.imageWidth, made.imageHeight, made.imageStride, (made.opaque as AVFrame).format())
            }
        }

        // Second pass: input 0 is the film and input 1 is the palette, joined by paletteuse.
        eachFrame(file) { grabber, frames ->
            FFmpegFrameFilter("[0:v]$shaped[shaped];[shaped][1:v]paletteuse=dither=sierra2_4a[v]", width, height)
                .use { finale ->
                    finale.pixelFormat = grabber.pixelFormat
                    finale.frameRate = sourceFps
                    finale.setVideoInputs(2)
                    // Input 0 keeps its default arguments. Input 1 is described as the palette's
                    // own size and pixel format.
                    finale.setVideoFilterArgs(
                        arrayOf(
                            null,
                            "video_size=${palette.width}x${palette.height}:pix_fmt=${palette.format}" +
                                ":time_base=1/1:pixel_aspect=1/1",
                        ),
                    )
                    finale.start()

                    FFmpegFrameRecorder(out.toFile(), gifWidth, gifHeight, 0).use { recorder ->
                        recorder.format = GIF
                        recorder.frameRate = fps
                        recorder.videoCodec = avcodec.AV_CODEC_ID_GIF
                        recorder.pixelFormat = avutil.AV_PIX_FMT_PAL8
                        recorder.start()

                        // The channel count is the stride divided by the width: the bytes per
                        // pixel in each row of the palette image.
                        val paletteFrame = Frame(palette.width, palette.height, Frame.DEPTH_UBYTE, palette.stride / palette.width)
                        (paletteFrame.image[0] as ByteBuffer).put(palette.bytes).rewind()
                        paletteFrame.imageStride = palette.stride
                        finale.push(1, paletteFrame, palette.format)
                        // The palette stream holds one image and is ended at once, so paletteuse
                        // applies that palette to every frame.
                        finale.push(1, null)

                        frames { frame ->
                            finale.push(0, frame, grabber.pixelFormat)
                            // Output is pulled after every push, so finished GIF frames never pile
                            // up in the filter.
                            drain(recorder, finale, onFrame)
                        }
                        finale.push(0, null)
                        // Pushing null flushes whatever frames the filter still holds.
                        drain(recorder, finale, onFrame)
                        recorder.stop()
                    }
                }
        }
    }

    /**
     * Starts a grabber over [file] again, hands it to [work] with a way to walk its frames, and closes it however that
     * ends. The grabber is handed over started, since the filters read its pixel format.
     */
    private fun <T> eachFrame(file: Path, work: (FFmpegFrameGrabber, (forEach: (Frame) -> Unit) -> Unit) -> T): T =
        FFmpegFrameGrabber(file.toFile()).use { grabber ->
            grabber.start()
            val answer = work(grabber) { forEach ->
                while (true) forEach(grabber.grabImage() ?: break)
            }
            grabber.stop()
            answer
        }

    private fun drain(recorder: FFmpegFrameRecorder, filter: FFmpegFrameFilter, onFrame: () -> Unit) {
        while (true) {
            val frame = filter.pullImage() ?: return
            recorder.record(frame, avutil.AV_PIX_FMT_PAL8)
            onFrame()
        }
    }

    /** A palette as FFmpeg made it, bytes and all, to be fed back into the filter that applies it. */
    private class Palette(val bytes: ByteArray, val width: Int, val height: Int, val stride: Int, val format: Int)

    /**
     * The name a frame is kept under, and the only thing naming one.
     */
    fun framePath(dir: Path, index: Int): Path = dir.resolve("frame-%06d.png".format(index))

    /** The frame at the size the video is being written at, in the format the encoder reads. */
    private fun fitted(picture: BufferedImage, width: Int, height: Int): BufferedImage {
        /**
         * The image is passed through unchanged when it already has the right size and BGR layout,
         * and redrawn otherwise.
         */
        if (picture.width == width && picture.height == height && picture.type == BufferedImage.TYPE_3BYTE_BGR) {
            return picture
        }
        val drawn = BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR)
        val graphics = drawn.createGraphics()
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            graphics.drawImage(picture, 0, 0, width, height, null)
        } finally {
            graphics.dispose()
        }
        return drawn
    }
}
