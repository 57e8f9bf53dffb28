package io.telrarel.orknux.server.design

/**
 * Języki dokumentu — stała lista.
 */
object DocumentLanguages {

    /**
     * Tags are lowercase without region, because of() compares its normalized input against these
     * exact strings.
     */
    val ALL = listOf("en", "pl")

    /**
     * Tag podany z zewnątrz — bez regionu (`pl-PL` to `pl`) i bez względu na wielkość liter.
     * `null` dla wszystkiego, czego nie ma w [ALL].
     */
    fun of(asked: String?): String? =
        asked?.trim()?.lowercase()?.substringBefore('-')?.takeIf { it in ALL }
}
