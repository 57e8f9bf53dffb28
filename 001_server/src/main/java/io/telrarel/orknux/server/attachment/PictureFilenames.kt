package io.telrarel.orknux.server.attachment

import java.util.Locale

/**
 * What a picture is called when nothing better is said of it.
 */
object PictureFilenames {

    /**
     * Both names keep at most this many words of the prompt.
     */
    private const val WORDS = 6

    /**
     * The opening words of the prompt a picture was made from.
     */
    fun nameOf(prompt: String): String {
        // Splitting on runs of whitespace after trimming leaves no empty words, except when the
        // prompt is blank, which yields one empty word.
        val words = prompt.trim().split(Regex("\\s+")).take(WORDS).joinToString(" ")
            .trimEnd(',', '.', ';', ':', '-')

        // A blank prompt, or one made only of the trimmed punctuation, gives "Picture".
        return words.replaceFirstChar { it.uppercase(Locale.ROOT) }.ifEmpty { "Picture" }
    }

    /**
     * A file name made of the prompt's opening words and an extension taken from the content type.
     *
     * @param prompt the words the picture was made from
     * @param contentType the MIME type whose subtype becomes the extension, "png" when it has none usable
     */
    fun of(prompt: String, contentType: String): String {
        // Every character that is not a letter or digit becomes a separator, so "A cat, on mats!"
        // becomes "a-cat-on-mats" and no slash or dot gets into the name.
        val opening = prompt.lowercase(Locale.ROOT)
            .map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("")
            .split('-')
            .filter { it.isNotEmpty() }
            .take(WORDS)
            .joinToString("-")
            .ifEmpty { "picture" }

        // "image/jpeg" gives "jpg"... no, it gives "jpeg"; a type with no slash, or a subtype with
        // any other character such as "svg+xml", or an empty one, gives "png".
        val extension = contentType.substringAfter('/', "png").takeIf { it.all { c -> c.isLetterOrDigit() } } ?: "png"

        return "$opening.$extension"
    }
}
