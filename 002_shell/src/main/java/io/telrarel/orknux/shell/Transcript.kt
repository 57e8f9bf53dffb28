package io.telrarel.orknux.shell

/**
 * The conversation transcript, tagged by view and owner. Lines are appended whole and
 * re-filtered at draw time; past [cap] entries the oldest are dropped.
 *
 * Thread-safe: every access is synchronized.
 */
internal class Transcript(private val cap: Int = CAP) {
    private val entries = ArrayDeque<Triple<String, View, String>>() // text, view, owner

    @Synchronized
    fun add(text: String, view: View = View.BOTH, owner: String = MAIN) {
        entries.addLast(Triple(text, view, owner))
        // Trims from the front so the newest lines survive; with cap 3, adding a fourth line drops
        // the first.
        while (entries.size > cap) entries.removeFirst()
    }

    /**
     * Lines for the requested expansion, of one [owner]'s conversation (main by default):
     * the view filter, with leading blank lines dropped and runs of blank lines collapsed.
     */
    @Synchronized
    fun lines(full: Boolean, owner: String = MAIN): List<String> {
        val out = ArrayList<String>(entries.size)
        // Starts as true so blanks before the first visible line are dropped; after that, only the
        // first blank of a run is kept.
        var blank = true // swallows leading and doubled blanks alike
        for ((text, view, t) in entries) {
            // Lines owned by someone else or hidden in this view are skipped without touching the
            // blank state, so blanks on either side of them still collapse.
            if (t != owner || !shown(view, full)) continue
            // Lines are compared with their colour codes stripped, so a line holding only styling
            // counts as blank.
            val b = stripAnsi(text).isBlank()
            if (b && blank) continue
            blank = b
            out.add(text)
        }
        return out
    }

    companion object {
        const val CAP = 20_000
        const val MAIN = ""

        /** BOTH lines show in either view; FULL lines only in the full view, the others
         *  only in the folded one. */
        fun shown(view: View, full: Boolean) = view == View.BOTH || (view == View.FULL) == full
    }
}
