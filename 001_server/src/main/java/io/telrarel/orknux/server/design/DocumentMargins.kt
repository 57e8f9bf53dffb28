package io.telrarel.orknux.server.design

/**
 * Marginesy arkusza wybierane nazwą z zamkniętego zbioru;
 * każda nazwa niesie szerokość marginesu w milimetrach.
 */
enum class DocumentMargins(val mm: Double) {

    /**
     * Widths are in millimetres: 25.0, 12.7 and 38.1 equal 1, 0.5 and 1.5 inches, with NORMAL
     * rounded to 25.
     */
    NORMAL(25.0),
    NARROW(12.7),
    WIDE(38.1);

    /**
     * A null or blank name never matches, so of() returns null instead of a default.
     */
    companion object {

        /** Margines o podanej nazwie, bez względu na wielkość liter; `null`, gdy takiego nie ma. */
        fun of(asked: String?): DocumentMargins? =
            entries.firstOrNull { it.name.equals(asked?.trim(), ignoreCase = true) }
    }
}
