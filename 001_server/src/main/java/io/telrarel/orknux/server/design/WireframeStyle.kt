package io.telrarel.orknux.server.design

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/********************************************************************
 * Rules about the look an element may carry on a wireframe: the
 * props that hold styles, what each of them may say, and how a
 * look reads.
 ********************************************************************/
object WireframeStyle {

   /**
    * A fill as a drawing holds it: a single colour to lay down, or
    * a gradient made of the colours it passes through, the angle it
    * runs at.
    */
   sealed interface Fill {

      data class Solid(
         val colour: String): Fill

      data class Gradient(
         val angle: Double,
         val stops: List<Stop>): Fill
   }

   /**
    * What one stop of such a gradient holds: where along the
    * gradient line it falls, from 0 to 100, and the colour there.
    * A written fill always spells out every one of them.
    */
   data class Stop(
      val colour: String,
      val at: Double)

   /**
    * The drop shadow an element may carry, named by the handful it
    * knows.
    */
   enum class Shadow(val key: String, val dy: Int, val blur: Int, val opacity: Double) {
      /**
       * NONE has css() return "none", not a zero-sized shadow.
       */
      NONE("none", 0, 0, 0.0),
      SMALL("small", 1, 3, 0.20),
      MEDIUM("medium", 4, 10, 0.22),
      LARGE("large", 12, 28, 0.26);

      /** The CSS shadow this names, for the renderings that are CSS. */
      fun css(): String =
         if (this == NONE) "none"
         else "0 ${dy}px ${blur}px rgba(0,0,0,$opacity)"
   }

   /**
    * How an element's border is drawn, named by the handful the
    * canvas knows.
    */
   enum class BorderStyle(val key: String) {
      SOLID("solid"), DASHED("dashed"), DOTTED("dotted"), NONE("none");
   }

   /**
    * The props that hold style.
    */
   val NAMES: Set<String> = setOf(
      "fill", "color", "borderWidth", "borderStyle", "borderColor", "radius", "shadow", "checked",
   )

   /**
    * These keys match the entries in NAMES one for one. A key added here and not there would pass
    * through checked untouched.
    */
   const val FILL = "fill"
   const val COLOR = "color"
   const val BORDER_WIDTH = "borderWidth"
   const val BORDER_STYLE = "borderStyle"
   const val BORDER_COLOR = "borderColor"
   const val RADIUS = "radius"
   const val SHADOW = "shadow"
   const val CHECKED = "checked"

   /**
    * The widest border allowed, in pixels. Both look and checked hold borderWidth to 0 up to this
    * value.
    */
   const val BORDER_MOST = 20

   /**
    * The roundest corner an element may ask for.
    */
   const val RADIUS_MOST = 500

   /**
    * The fewest colours a gradient may blend and the most: two to
    * be a gradient at all. Enforced by <fill> and stated in <SAID>.
    */
   const val STOPS_LEAST = 2
   /**
    * This value appears in SAID and in the fill error text, so changing it changes both messages.
    */
   const val STOPS_MOST = 8

   /**
    * The style props described in words: what may be said for
    * each, in the words it is said in.
    */
   val SAID: String =
      "Every element may also carry style props, each optional: fill - its background, a colour or " +
      "linear-gradient(<angle>deg, <colour> <at>%, <colour> <at>%, ...) with $STOPS_LEAST to " +
      "$STOPS_MOST stops; color - the colour of its words; borderWidth - 0 to $BORDER_MOST pixels; " +
      "borderStyle - ${BorderStyle.entries.joinToString(", ") { it.key }}; borderColor; radius - " +
      "corner radius, 0 to $RADIUS_MOST pixels; shadow - " +
      "${Shadow.entries.joinToString(", ") { it.key }}. A colour is #rgb, #rrggbb, #rrggbbaa, " +
      "rgb(r, g, b), rgba(r, g, b, a) or a plain name such as white or navy. On a line or an arrow " +
      "the border is the line itself."

   /**
    * One element's style as it was said: every known prop that
    * spoke sense, and nothing that did not. Colours are held in the
    * hex form <colour> turns them to.
    */
   data class Look(
      val fill: Fill?,
      val color: String?,
      val borderWidth: Int?,
      val borderStyle: BorderStyle?,
      val borderColor: String?,
      val radius: Int?,
      val shadow: Shadow?,
      /** Whether a check is marked. */
      val checked: Boolean)

   /**
    * The look an element's props say it wears, as far as they make
    * sense: each one read where it is given, each one dropped where
    * it is not, and the check alone defaulting to no mark.
    */
   fun look(props: Map<String, Any?>): Look =
      Look(
         fill = (props[FILL] as? String)?.let(::fill),
         color = (props[COLOR] as? String)?.let(::colour),
         borderWidth = (props[BORDER_WIDTH] as? Number)?.toInt()?.coerceIn(0, BORDER_MOST),
         borderStyle = (props[BORDER_STYLE] as? String)
            ?.let { asked -> BorderStyle.entries.firstOrNull { it.key == asked } },
         borderColor = (props[BORDER_COLOR] as? String)?.let(::colour),
         radius = (props[RADIUS] as? Number)?.toInt()?.coerceIn(0, RADIUS_MOST),
         shadow = (props[SHADOW] as? String)?.let { asked -> Shadow.entries.firstOrNull { it.key == asked } },
         checked = props[CHECKED] == true)

   /**
    * Which of the style props say sense and which do not, to one
    * rule. Props that are not style pass untouched, whatever they
    * hold. A style prop that holds sense comes back in its written
    * form, and one that does not either goes or says so - <lenient>
    * being what chooses.
    *
    * <of> names the element, for the words an error says.
    */
   fun checked(props: Map<String, Any?>, of: String, lenient: Boolean): Map<String, Any?> {
      // Works on a copy so the original map can be walked while keys are replaced or removed.
      // Props outside NAMES stay exactly as they were.
      val kept = props.toMutableMap()
      props.forEach { (key, value) ->
         if (key !in NAMES) return@forEach
         val read: Any? = when (key) {
            // Text that reads as a number is accepted and rounded before the range check, so
            // "499.6" becomes 500 and passes.
            RADIUS -> whole(value)?.takeIf { it in 0..RADIUS_MOST }
            // Matching is trimmed and case-blind, so " Small" reads as small.
            SHADOW -> Shadow.entries.firstOrNull { it.key == normalise(value) }?.key
            FILL -> (value as? String)?.let(::fill)?.let(::written)
            COLOR, BORDER_COLOR -> (value as? String)?.let(::colour)
            BORDER_STYLE -> BorderStyle.entries.firstOrNull { it.key == normalise(value) }?.key
            BORDER_WIDTH -> whole(value)?.takeIf { it in 0..BORDER_MOST }
            // Only a Boolean or the exact texts "true" and "false" are accepted. Anything else is
            // either dropped or reported, depending on lenient.
            CHECKED -> when {
               value is Boolean -> value
               value == "true" -> true
               value == "false" -> false
               else -> null
            }
            else -> null
         }
         when {
            // A prop that reads is stored in its written form, not as it was given. For example,
            // radius "12.4" becomes 12 and fill "RED" becomes #ff0000.
            read != null -> kept[key] = read
            lenient -> kept.remove(key)
            else -> throw WireframeDocumentInvalidException(
               "element $of has $key $value, which is not ${expected(key)}")
         }
      }
      return kept
   }

   /** What was said, trimmed and lowercased for comparing with a key. */
   private fun normalise(value: Any?): String? = value?.toString()?.trim()?.lowercase()

   /** What a style prop was due, for the words an error spells out. */
   private fun expected(key: String): String = when (key) {
      RADIUS -> "a whole number of pixels from 0 to $RADIUS_MOST"
      SHADOW -> "one of ${Shadow.entries.joinToString(", ") { it.key }}"
      FILL -> "a colour or a linear-gradient(<angle>deg, <colour> <at>%, ...) of $STOPS_LEAST to $STOPS_MOST stops"
      COLOR, BORDER_COLOR -> "a colour: #rgb, #rrggbb, #rrggbbaa, rgb(r, g, b), rgba(r, g, b, a) or a plain name"
      BORDER_STYLE -> "one of ${BorderStyle.entries.joinToString(", ") { it.key }}"
      BORDER_WIDTH -> "a whole number of pixels from 0 to $BORDER_MOST"
      CHECKED -> "true or false"
      else -> "allowed"
   }

   /** A finite number, or its text, rounded to a whole number. */
   private fun whole(value: Any?): Int? = when (value) {
      is Number -> value.toDouble().takeIf { it.isFinite() }?.roundToInt()
      is String -> value.trim().toDoubleOrNull()?.takeIf { it.isFinite() }?.roundToInt()
      else -> null
   }

   /** The plain colour names a colour may be given as, and the hex each stands for. */
   val NAMED: Map<String, String> = mapOf(
      "black" to "#000000", "silver" to "#c0c0c0", "gray" to "#808080", "grey" to "#808080",
      "white" to "#ffffff", "maroon" to "#800000", "red" to "#ff0000", "purple" to "#800080",
      "fuchsia" to "#ff00ff", "green" to "#008000", "lime" to "#00ff00", "olive" to "#808000",
      "yellow" to "#ffff00", "navy" to "#000080", "blue" to "#0000ff", "teal" to "#008080",
      "aqua" to "#00ffff", "orange" to "#ffa500", "pink" to "#ffc0cb", "transparent" to "#00000000",
   )

   /**
    * A colour as it was written - #rgb, #rrggbb, #rrggbbaa,
    * rgb(r, g, b), rgba(r, g, b, a), or a plain name - turned to
    * lowercase hex: six digits, or eight where it is not opaque.
    * Null is anything else, unreadable or out of range.
    */
   fun colour(said: String): String? {
      val text = said.trim().lowercase()
      // Longer text is refused before any pattern is tried.
      if (text.length > 40) return null
      NAMED[text]?.let { return it }
      HEX.matchEntire(text)?.let {
         // Three or four digits double each digit, so #abc becomes #aabbcc and #abcd becomes
         // #aabbccdd. The alpha check below then applies to the expanded form.
         val digits = it.groupValues[1]
            .let { expanded -> if (expanded.length <= 4) expanded.map { d -> "$d$d" }.joinToString("") else expanded }
         /* A fully opaque eight-digit colour is written as six. */
         return "#" + (if (digits.length == 8 && digits.endsWith("ff")) digits.take(6) else digits)
      }
      val match = RGB.matchEntire(text) ?: return null
      val channels = (1..3).map { match.groupValues[it].toDoubleOrNull() ?: return null }
      // The pattern allows up to three digits, so 256 to 999 still match and have to be refused
      // here.
      if (channels.any { it < 0 || it > 255 }) return null
      val alpha = match.groupValues[4]
         .let { n -> if (n.isEmpty()) 1.0 else n.takeIf { it.endsWith("%") }?.dropLast(1)?.toDoubleOrNull()?.div(100) ?: n.toDoubleOrNull() }
         ?.takeIf { it in 0.0..1.0 } ?: return null
      // Channels may carry decimals; each one is rounded before it is written, so 127.6 is written
      // as 80.
      val opaque = channels.joinToString("") { "%02x".format(it.roundToInt()) }
      // Alpha is scaled to a byte, so 0.5 gives 128 and is written as 80. A full 255 is left off,
      // which keeps opaque colours at six digits.
      val transparency = (alpha * 255).roundToInt()
      return "#" + opaque + if (transparency == 255) "" else "%02x".format(transparency)
   }

   /**
    * A fill as it was said: a colour, through <[colour]>, or a
    * linear-gradient read into its angle and stops. Null where it
    * does not read.
    *
    * A stop said without a place: the first falls at 0, the last at
    * 100, and those between are spread evenly between the places
    * said on either side of them.
    */
   fun fill(said: String): Fill? {
      val text = said.trim().lowercase()
      // The same cap as for a colour, but wider, so a gradient with several stops fits.
      if (text.length > 400) return null
      // Anything that does not start as a gradient is read as a single colour.
      if (!text.startsWith("linear-gradient")) return colour(text)?.let { Fill.Solid(it) }
      val parts = Regex("""^linear-gradient\s*\((.*)\)$""").matchEntire(text)
         ?.groupValues?.get(1)?.let(::split) ?: return null
      val angle: Double
      val stops: List<String>
      // An empty first part does not match ANGLE, so it is then read as a stop and refused.
      val first = parts.firstOrNull().orEmpty()
      // The leading angle is optional. Without one, every part is a stop and the gradient runs at
      // 180 degrees, top to bottom.
      val turn = ANGLE.matchEntire(first)
      if (turn != null) {
         angle = turn.groupValues[1].toDoubleOrNull()?.takeIf { it.isFinite() }
            ?: return null
         stops = parts.drop(1)
      } else {
         angle = 180.0
         stops = parts
      }
      // The stop count is checked before any stop is read, so a gradient with one or nine stops is
      // null even if every stop would read.
      if (stops.size !in STOPS_LEAST..STOPS_MOST) return null
      val read = stops.map { part ->
         val stop = STOP.matchEntire(part) ?: return null
         val colour = colour(stop.groupValues[1]) ?: return null
         val at = stop.groupValues[2].takeIf { it.isNotEmpty() }?.toDoubleOrNull()
         // A place outside 0 to 100 refuses the whole fill; it is not clamped.
         if (at != null && at !in 0.0..100.0) return null
         colour to at
      }
      val places = read.mapIndexed { index, (_, at) ->
         at ?: when (index) {
            0 -> 0.0
            read.lastIndex -> 100.0
            else -> null
         }
      }.toMutableList()
      // Fills each run of unplaced stops by straight-line interpolation between the placed stops
      // on either side. The first and last places are never null here, so `from` is never below 0
      // and the search for `to` always ends. For example, places 0, null, null, 90 become 0, 30,
      // 60, 90.
      var held = 0
      do {
         if (places[held] == null) {
            val from = held - 1
            // Finds the next stop that has a place. The last place is always set, so this search
            // always stops within the list.
            val to = generateSequence(held) { it + 1 }.first { places[it] != null }
            val start = places[from]!!
            val end = places[to]!!
            for (between in held until to) places[between] = start + (end - start) * (between - from) / (to - from)
            // Skips past the run that was just filled. The increment below then moves on to the
            // stop after `to`.
            held = to
         }
         held += 1
      } while (held < places.size)
      /* A stop placed before an earlier one is moved up to it. */
      var least = 0.0
      // Carries the greatest place so far, so the places never decrease. For example, 40, 20, 80
      // become 40, 40, 80.
      val placed = read.mapIndexed { index, (colour, _) ->
         val place = max(least, places[index]!!)
         least = place
         Stop(colour, place)
      }
      return Fill.Gradient(
         ((angle % 360) + 360) % 360,
         placed,
      )
   }

   /**
    * A fill written in the form <[fill]> reads: the solid as its
    * colour, the gradient with its angle and every stop's place.
    */
   fun written(fill: Fill): String = when (fill) {
      is Fill.Solid -> fill.colour
      is Fill.Gradient -> "linear-gradient(${number(fill.angle)}deg, " +
         fill.stops.joinToString(", ") { "${it.colour} ${number(it.at)}%" } + ")"
   }

   /**
    * The gradient line of a box at the given angle, as a start point
    * and an end point: through the box's centre, and long enough
    * that the box's corners fall at its ends.
    */
   fun line(angle: Double, x: Double, y: Double, w: Double, h: Double): DoubleArray {
      val radians = Math.toRadians(angle)
      val dx = sin(radians)
      // The y axis points down, so 0 degrees runs from the bottom of the box to the top and 180
      // degrees runs from the top to the bottom.
      val dy = -cos(radians)
      // This is the half-length of the line: the box's extent projected onto the direction. For a
      // 200 by 100 box at 90 degrees, dx is 1 and dy is about 0, so half is 100 and the line runs
      // from the left edge to the right edge.
      val half = (abs(w * dx) + abs(h * dy)) / 2
      val cx = x + w / 2
      val cy = y + h / 2
      return doubleArrayOf(cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half)
   }

   /** A number as a style should say it: two places at most, none at all for a whole one. */
   fun number(value: Double): String {
      // Rounds to hundredths, so 12.345 becomes 12.35. A whole result drops its decimal point, so
      // 45.0 is written as 45.
      val at = (value * 100).roundToInt() / 100.0
      return if (at == at.toLong().toDouble()) at.toLong().toString() else at.toString()
   }

   /** The colour as it paints solid, and how much of it shows: eight digits carry that themselves. */
   fun opaque(colour: String): Pair<String, Double> =
      if (colour.length == 9) colour.take(7) to colour.substring(7).toInt(16) / 255.0
      else colour to 1.0

   /**********
    * Hex colours of three, four, six or eight digits.
    **********/
   private val HEX = Regex("""^#([0-9a-f]{3}|[0-9a-f]{4}|[0-9a-f]{6}|[0-9a-f]{8})$""")

   /**********
    * rgb() and rgba(): three channels and an optional alpha, as a
    * fraction or as a per cent.
    **********/
   private val RGB = Regex(
      """^rgba?\(\s*(\d{1,3}(?:\.\d+)?)\s*,\s*(\d{1,3}(?:\.\d+)?)\s*,\s*(\d{1,3}(?:\.\d+)?)\s*(?:,\s*(\d*\.?\d+%?)\s*)?\)$""")

   /**********
    * A gradient's angle, in degrees.
    **********/
   private val ANGLE = Regex("""^(-?\d{1,4}(?:\.\d+)?)\s*deg$""")

   /**********
    * A stop: a colour - a hex, a plain name or an rgb(...)/rgba(...)
    * function - and, optionally after it, where along the line it
    * falls, in per cent.
    **********/
   private val STOP = Regex("""^(#[0-9a-f]{3,8}|rgba?\([^()]*\)|[a-z]+)(?:\s+(\d{1,3}(?:\.\d+)?)%)?$""")

   /**********
    * Walks the parenthesised stops depth-aware, so the comma that
    * ends one stop is not mistaken for a comma inside <rgba(...)>.
    **********/
   private fun split(body: String): List<String> {
      val parts = ArrayList<String>()
      var depth = 0
      val current = StringBuilder()
      for (ch in body) {
         when {
            ch == '(' -> { depth++; current.append(ch) }
            ch == ')' -> { depth--; current.append(ch) }
            // Only a comma at depth 0 ends a part, so rgba(0, 0, 0, 0.5) stays as one stop.
            ch == ',' && depth == 0 -> { parts.add(current.toString().trim()); current.setLength(0) }
            else -> current.append(ch)
         }
      }
      // The text after the last comma is always added, so a body with no commas comes back as a
      // single part.
      parts.add(current.toString().trim())
      return parts
   }
}
