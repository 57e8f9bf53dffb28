package io.telrarel.orknux.shell

/**
 * The image attachments pending on the current input line, as editable prompt CHIPS of the form
 * `[image N: label · size]`. Deleting a chip's end takes the chip whole, and its attachment
 * goes with it.
 *
 * Numbers only increase WITHIN a line and restart once it is taken, so two pictures on one line
 * can never be confused.
 */
class ImageChips {
    /** The chips on the pending line, in the order they appeared. */
    private val held = LinkedHashMap<String, Attachment>()
    private var next = 1

    /** The pending attachments, in chip order. */
    val attachments: Collection<Attachment> get() = held.values

    /** Whether any chip is pending. */
    val isEmpty: Boolean get() = held.isEmpty()

    /**
     * Register a pasted image and return the chip to insert at the cursor.
     *
     * @param label what the picture was
     * @param size the human size shown in the chip
     */
    fun add(
        attachment: Attachment,
        label: String,
        size: String,
    ): String {
        // The chip text is the map key. The number keeps two chips with the same label and size
        // distinct, and the first chip on a line is 1.
        val chip = "[image ${next++}: $label · $size]"
        held[chip] = attachment
        return chip
    }

    /**
     * The chip ending at [cursor], or, when a space precedes the cursor, the chip ending just
     * before that space. Returns the chip text and the span from its start to [cursor], else null.
     */
    fun endingAt(
        line: CharSequence,
        cursor: Int,
    ): Pair<String, Int>? {
        chipAt(line, cursor)?.let { chip ->
            return chip to chip.length
        }
        // The span includes the space, e.g. a 20-character chip then a space gives 21.
        if (cursor > 0 && line[cursor - 1] == ' ') {
            chipAt(line, cursor - 1)?.let { chip ->
                return chip to chip.length + 1
            }
        }
        return null
    }

    /** The chip ending exactly at [end], if any. */
    private fun chipAt(
        line: CharSequence,
        end: Int,
    ): String? =
        held.keys.firstOrNull { chip ->
            end >= chip.length && end <= line.length && line.subSequence(end - chip.length, end) == chip
        }

    /** Forget a deleted chip's attachment. Null when it was not a chip. */
    fun remove(chip: String): Attachment? = held.remove(chip)

    /** What [take] hands back: the cleaned line, the pictures it kept, and those left unreferenced. */
    data class Taken(
        val text: String,
        val pictures: List<Attachment>,
        /** Pictures whose chips are gone. */
        val dropped: List<Attachment>,
    )

    /**
     * Take the submitted line: the pending attachments whose chips it still carries (their
     * chip text is stripped from the line), and reset for the next line.
     *
     * Attachments whose chips are no longer on the line come back in [Taken.dropped].
     */
    fun take(line: String): Taken {
        // A chip counts as kept if its exact text appears anywhere in the line.
        val kept = held.filterKeys { it in line }
        val dropped = held.filterKeys { it !in line }.values.toList()
        var text = line
        for (chip in kept.keys) {
            // This removes every occurrence of the chip, not just the first.
            text = text.replace(chip, "")
        }
        // Resetting here restarts numbering at 1 for the next line.
        held.clear()
        next = 1
        // Removing chips can leave runs of spaces or tabs, and these collapse to one space.
        // Newlines are left alone.
        return Taken(
            text = text.replace(Regex("[ \\t]{2,}"), " ").trim(),
            pictures = kept.values.toList(),
            dropped = dropped,
        )
    }
}
