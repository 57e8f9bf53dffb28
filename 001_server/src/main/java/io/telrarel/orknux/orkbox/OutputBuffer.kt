package io.telrarel.orknux.orkbox

/**
 * One output stream of a command, kept in a bounded buffer: the last [capacity] bytes stay,
 * addressed by their offset from the stream's start, so a reader can page on from where it was.
 */
class OutputBuffer(private val capacity: Int = 4 * 1024 * 1024) {

    private val ring = ByteArray(capacity)

    /** Every byte ever written; the kept ones are the last min(total, capacity). */
    var total = 0L
        private set

    /** One page read: [bytes] from [offset] to [next]. */
    class Chunk(val offset: Long, val next: Long, val bytes: ByteArray)

    @Synchronized
    fun write(bytes: ByteArray, length: Int = bytes.size) {
        /**
         * Each byte goes to its stream offset modulo capacity, so the oldest is overwritten once
         * full. With capacity 4 and 6 bytes written, offsets 2..5 sit in slots 2, 3, 0, 1.
         */
        for (i in 0 until length) ring[((total + i) % capacity).toInt()] = bytes[i]
        total += length
    }

    /** The first offset still kept. */
    @Synchronized
    fun start(): Long = maxOf(0, total - capacity)

    /**
     * At most [limit] bytes from [offset]; an offset no longer kept reads from the first kept one,
     * and one past the end reads nothing.
     */
    @Synchronized
    fun read(offset: Long, limit: Int): Chunk {
        // An offset below the first kept one moves up to it, and one past total moves back to
        // total, which gives an empty chunk.
        val from = offset.coerceIn(start(), total)
        val to = minOf(total, from + limit)
        return Chunk(from, to, ByteArray((to - from).toInt()) { ring[((from + it) % capacity).toInt()] })
    }

    /**
     * All that is kept, as text, or its head and tail with a line saying how much was cut when it
     * is longer than [most] bytes; the second value says whether anything was cut.
     */
    fun text(most: Int): Pair<String, Boolean> {
        val kept = read(0, Int.MAX_VALUE)
        val lost = kept.offset
        if (lost == 0L && kept.bytes.size <= most) return String(kept.bytes, Charsets.UTF_8) to false
        val half = maxOf(most, 0) / 2
        // Once bytes were lost, the head stays empty and the whole budget goes to the tail.
        val head = if (lost == 0L) kept.bytes.copyOfRange(0, minOf(half, kept.bytes.size)) else ByteArray(0)
        // The tail gets what the head left and never overlaps it. With most 10 and 30 bytes kept,
        // none lost, the head is 0..5 and the tail 25..30.
        val tail = kept.bytes.copyOfRange(maxOf(head.size, kept.bytes.size - (most - head.size)), kept.bytes.size)
        // total counts the lost bytes too, so they are part of the number cut; 20 in the example
        // above.
        val cut = total - head.size - tail.size
        return (String(head, Charsets.UTF_8) + "\n[... $cut bytes cut ...]\n" + String(tail, Charsets.UTF_8)) to true
    }
}
