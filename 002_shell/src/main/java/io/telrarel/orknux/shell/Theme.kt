package io.telrarel.orknux.shell

import java.util.Locale
import kotlin.math.abs

/**
 * The shell palette.
 *
 * Every colour has a slot and a default, and a slot can be overridden with a
 * hex value. Colours are stored as hex and only rendered as escape codes at the
 * moment they are written, at whatever colour depth the terminal supports.
 *
 * Styling is centralised here so the palette can change without touching the
 * drawing code, and there is one place to turn colour off.
 */
class Theme(
  overrides: Map<String, String> = emptyMap(),
  val depth: ColourDepth = ColourDepth.detect(),
) {
  // hex per slot, always "#rrggbb" lowercase
  private val current: MutableMap<String, String> =
    LinkedHashMap(
      DEFAULTS +
        overrides
          .filter { (k, v) -> k in DEFAULTS.keys && parseHex(v) != null }
          .mapValues { (_, hex) -> normalise(hex) },
    )

  /** The slots currently in effect, in a stable display order. */
  val colours: Map<String, String> get() = current

  /** Overrides that were ignored, as "slot=value", because the slot or the colour is not valid. */
  val unknown: List<String> =
    overrides
      .filter { (k, v) -> !(k in DEFAULTS.keys && parseHex(v) != null) }
      .map { (k, v) -> "$k=$v" }

  /**
   * Returns false for an unknown slot or a value that is not a colour, rather
   * than throwing; a null hex restores the slot's default.
   */
  fun set(name: String, hex: String?): Boolean {
    if (name !in DEFAULTS) return false
    if (hex == null) {
      current[name] = DEFAULTS.getValue(name)
      return true
    }
    if (parseHex(hex) == null) return false
    current[name] = normalise(hex)
    return true
  }

  /** The slots whose colour differs from the default. */
  fun overrides(): Map<String, String> =
    current.filter { (slot, hex) -> DEFAULTS[slot] != hex }

  /** The escape that selects a slot's colour, for whatever is about to be written. */
  fun fg(name: String): String =
    if (depth == ColourDepth.NONE) "" else foreground(hex(name), depth)

  /** The hex currently held for a slot. */
  fun hex(name: String): String = colours.getValue(name)

  /** Paint text with a slot, followed by [RESET]. */
  fun paint(name: String, text: String): String =
    if (depth == ColourDepth.NONE) text else "${fg(name)}$text$RESET"

  fun accent(text: String): String = paint("accent", text)

  fun text(text: String): String = paint("text", text)

  fun muted(text: String): String = paint("muted", text)

  fun success(text: String): String = paint("success", text)

  fun warning(text: String): String = paint("warning", text)

  fun danger(text: String): String = paint("danger", text)

  fun thinking(text: String): String = paint("thinking", text)

  fun code(text: String): String = paint("code", text)

  /** Emphasis and italic. */
  fun bold(text: String): String = if (depth == ColourDepth.NONE) text else "$BOLD$text$NOT_BOLD"

  fun italic(text: String): String = if (depth == ColourDepth.NONE) text else "$ITALIC$text$NOT_ITALIC"

  /** Visually de-emphasised text. */
  fun dim(text: String): String = if (depth == ColourDepth.NONE) text else "$DIM$text$RESET"

  fun underline(text: String): String =
    if (depth == ColourDepth.NONE) text else "$UNDERLINE$text$NOT_UNDERLINE"

  /**
   * A full-width block of the message slot's background.
   *
   * The text keeps its own foreground while the tint fills the background to
   * the edge of the line.
   */
  fun message(line: String): String {
    if (depth == ColourDepth.NONE) return line
    val bg = background(hex("message"), depth)
    // everything that resets the attributes would drop the tint mid-block
    val kept = line.replace(RESET, RESET + bg)
    return "$bg$kept$ERASE_TO_EDGE$RESET"
  }

  /** The background escape for the "background" slot, or empty when there is none. */
  fun background(): String =
    colours["background"]?.let { if (depth == ColourDepth.NONE) "" else background(it, depth) }
      ?: ""
  companion object {
    /** Clears every attribute and colour. */
    const val RESET: String = "\u001B[0m"

    /** Paint the rest of the line in the current background colour. */
    const val ERASE_TO_EDGE: String = "\u001B[K"

    // attribute toggles that leave the colours alone
    const val BOLD: String = "\u001B[1m"
    const val DIM: String = "\u001B[2m"
    const val NOT_BOLD: String = "\u001B[22m"
    const val ITALIC: String = "\u001B[3m"
    const val NOT_ITALIC: String = "\u001B[23m"
    const val UNDERLINE: String = "\u001B[4m"
    const val NOT_UNDERLINE: String = "\u001B[24m"

    /** Default hex per slot, in display order. */
    val DEFAULTS: Map<String, String> = linkedMapOf(
      "accent" to "#b8860b",
      "text" to "#00e5ff",
      "muted" to "#9e9e9e",
      "success" to "#4caf50",
      "warning" to "#ffb300",
      "danger" to "#f44336",
      "thinking" to "#29b6f6",
      "code" to "#ede7f6",
      "message" to "#263238",
    )

    /** Trims, drops a leading "#", lowercases and puts the "#" back. */
    fun normalise(hex: String): String {
      val digits = hex.trim().removePrefix("#").lowercase(Locale.ROOT)
      return "#$digits"
    }

    /** Null for anything that is not a colour, so a bad value cannot reach a paint call. */
    fun parseHex(hex: String): Triple<Int, Int, Int>? {
      val six = hex.trim().removePrefix("#")
      if (!Regex("""[0-9a-fA-F]{6}""").matches(six)) return null
      return Triple(
        six.substring(0, 2).toInt(16),
        six.substring(2, 4).toInt(16),
        six.substring(4, 6).toInt(16),
      )
    }

    fun foreground(
      hex: String,
      depth: ColourDepth,
    ): String {
      val (r, g, b) = parseHex(hex) ?: return ""
      return when (depth) {
        ColourDepth.TRUE -> "\u001B[38;2;$r;$g;${b}m"
        ColourDepth.INDEXED -> "\u001B[38;5;${to256(r, g, b)}m"
        ColourDepth.NONE -> ""
      }
    }

    /** The background counterpart of [foreground]. */
    fun background(
      hex: String,
      depth: ColourDepth,
    ): String {
      val (r, g, b) = parseHex(hex) ?: return ""
      return when (depth) {
        ColourDepth.TRUE -> "\u001B[48;2;$r;$g;${b}m"
        ColourDepth.INDEXED -> "\u001B[48;5;${to256(r, g, b)}m"
        ColourDepth.NONE -> ""
      }
    }

    /** Nearest entry of the 6x6x6 colour cube, or the greyscale ramp if closer. */
    fun to256(
      r: Int,
      g: Int,
      b: Int,
    ): Int {
      // the standard 6-level axis of the 256-colour cube
      val axis = intArrayOf(0, 95, 135, 175, 215, 255)

      fun nearest(v: Int) = axis.indices.minBy { abs(axis[it] - v) }

      val ri = nearest(r)
      val gi = nearest(g)
      val bi = nearest(b)
      val cube = 16 + 36 * ri + 6 * gi + bi
      val cubeDist = sq(axis[ri] - r) + sq(axis[gi] - g) + sq(axis[bi] - b)

      // ramp entries sit at 8 + 10*i
      val grey = ((r + g + b) / 3 - 8).coerceIn(0, 230) / 10
      val greyVal = 8 + 10 * grey
      val greyDist = sq(greyVal - r) + sq(greyVal - g) + sq(greyVal - b)
      return if (greyDist < cubeDist) 232 + grey else cube
    }

    private fun sq(v: Int): Int = v * v
  }
}
