package io.telrarel.orknux.server.design

/** A 0-based cell address. */
data class SheetCellAt(val column: Int, val row: Int) {
    /** The canonical reference of this address (`A1`). */
    val name: String get() = columnName(column) + (row + 1)

    companion object {
        /**
         * A plain column-letters-plus-row address. Row digits start with `1-9` and total at
         * most 7, which keeps a crafted address far out of `Int` range from ever being parsed.
         */
        private val SHAPE = Regex("^([A-Za-z]{1,3})([1-9][0-9]{0,6})$")

        /**
         * Parses [said] back into an address, `null` for anything that is not a plain
         * in-bounds `Column<Row>` cell.
         */
        fun of(said: String?): SheetCellAt? {
            // Null, blank or padded input is trimmed and matched whole, so null yields null.
            val match = SHAPE.matchEntire(said?.trim().orEmpty()) ?: return null
            val column = columnOf(match.groupValues[1]) ?: return null
            // Bounded by the SHAPE regex above.
            val row = match.groupValues[2].toInt() - 1
            // Rows stop at 1048575 (0-based), the Excel row limit; "A1048577" parses but is
            // rejected.
            return if (row < 1048576) SheetCellAt(column, row) else null
        }

        /** `A`=0 … `Z`=25, `AA`=26 … `XFD`=16383; null past the Excel column limit. */
        fun columnOf(letters: String): Int? {
            if (letters.isEmpty() || letters.length > 3 || !letters.all { it.isLetter() }) return null
            // Bijective base 26: letters count from 1, so "AB" folds to 1*26+2=28, minus one gives
            // column 27.
            return (letters.uppercase().fold(0) { column, letter -> column * 26 + (letter - 'A' + 1) } - 1)
                .takeIf { it < 16384 }
        }

        /** The reference column letters of a 0-based [column] — `0` → `A` … `27` → `AB`. */
        fun columnName(column: Int): String {
            val letters = StringBuilder()
            var left = column + 1
            while (left > 0) {
                // Subtracting one before each digit keeps Z a single letter: column 25 gives left
                // 26, at 25.
                val at = (left - 1) % 26
                letters.append('A' + at)
                left = (left - 1) / 26
            }
            // Letters are appended least significant first, so they are reversed at the end.
            return letters.reverse().toString()
        }
    }
}
