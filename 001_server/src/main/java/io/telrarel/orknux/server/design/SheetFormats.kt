package io.telrarel.orknux.server.design

import java.util.Locale
import tools.jackson.databind.JsonNode

/**
 * The cell formatting a request may ask for, checked and normalised here, and its conversion to
 * and from Excel number format codes. Colours are kept as six lowercase hex digits.
 */
object SheetFormats {
    /** The alignments a cell may take. */
    const val ALIGN_LEFT = "left"
    const val ALIGN_CENTER = "center"
    const val ALIGN_RIGHT = "right"
    val ALIGNS: List<String> = listOf(ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT)

    /** The ways a number may be shown. */
    const val NUMBER = "number"
    const val PERCENT = "percent"
    const val CURRENCY = "currency"
    const val DATE = "date"
    val NUMBERS: List<String> = listOf(NUMBER, PERCENT, CURRENCY, DATE)

    /** The most decimals a cell may show. */
    const val DECIMALS_MOST = 30

    /**
     * The longest currency symbol accepted. A symbol goes into the Excel code as it is, inside
     * quotes, so it must not break out of them.
     */
    const val CURRENCY_LENGTH = 5

    /** The monetary unit a cell carries without being asked to. */
    const val CURRENCY_USUAL = "$"

    /** The symbols shown in front of the number rather than behind it. */
    private val CURRENCY_BEFORE = setOf("$", "£", "€", "¥", "US$", "A$", "C$")

    /** The Excel code a date cell is written with. */
    const val DATE_CODE = "yyyy-mm-dd"

    /** The ways a border may be drawn. */
    const val TOP = "top"
    const val RIGHT = "right"
    const val BOTTOM = "bottom"
    const val LEFT = "left"
    val SIDES: List<String> = listOf(TOP, RIGHT, BOTTOM, LEFT)

    /** The formatting a request may name. */
    val KEYS: List<String> =
        listOf(
            "bold",
            "italic",
            "underline",
            "strike",
            "color",
            "fill",
            "align",
            "wrap",
            "number",
            "decimals",
            "currency",
            "border",
            "borderColor",
            "ungrouped",
        )

    private val HEX = Regex("^#?([0-9a-fA-F]{6}|[0-9a-fA-F]{3})$")

    /**
     * Reads a formatting such as `{"bold": true}`. Only what is named is set; everything left out
     * is not formatted at all.
     */
    fun read(
        node: JsonNode,
        where: String,
    ): SheetCellFormat {
        if (!node.isObject) {
            throw SheetWorkbookInvalidException("the formatting of $where has to be an object, such as {\"bold\": true}")
        }
        return patch(SheetCellFormat.NONE, node, where)
    }

    /**
     * Lays what is written over an existing formatting: only what is named changes, and a null or
     * false clears it.
     */
    fun patch(
        over: SheetCellFormat,
        node: JsonNode,
        where: String,
    ): SheetCellFormat {
        if (!node.isObject) {
            throw SheetWorkbookInvalidException("the formatting of $where has to be an object, such as {\"bold\": true}")
        }
        var made = over
        for ((key, value) in node.properties()) {
            // A null or false value clears the key, so {"fill": false} removes a fill just as
            // {"fill": null} does.
            val gone = value.isNull || (value.isBoolean && !value.booleanValue())
            made =
                when (key) {
                    "bold" -> made.copy(bold = flag(value, key, where))
                    "italic" -> made.copy(italic = flag(value, key, where))
                    "underline" -> made.copy(underline = flag(value, key, where))
                    "strike" -> made.copy(strike = flag(value, key, where))
                    "wrap" -> made.copy(wrap = flag(value, key, where))
                    "ungrouped" -> made.copy(ungrouped = flag(value, key, where))
                    "color" -> made.copy(color = if (gone) null else colour(value, key, where))
                    "fill" -> made.copy(fill = if (gone) null else colour(value, key, where))
                    "borderColor" -> made.copy(borderColor = if (gone) null else colour(value, key, where))
                    "align" -> made.copy(align = if (gone) null else oneOf(value, ALIGNS, key, where))
                    "number" ->
                        made.copy(
                            number = if (gone) null else oneOf(value, NUMBERS + "general", key, where).takeUnless { it == "general" },
                        )
                    "decimals" -> made.copy(decimals = if (gone) null else decimals(value, where))
                    "currency" -> made.copy(currency = if (gone) null else currency(value, where))
                    "border" -> made.copy(border = if (gone) emptyList() else sides(value, where))
                    else ->
                        throw SheetWorkbookInvalidException(
                            "$where has no formatting called $key; a cell's formatting is ${KEYS.joinToString(", ")}",
                        )
                }
        }
        return made
    }

    private fun flag(
        value: JsonNode,
        key: String,
        where: String,
    ): Boolean {
        // Null clears a flag the same as false.
        if (value.isNull) return false
        if (!value.isBoolean) throw SheetWorkbookInvalidException("$key in the formatting of $where is true or false")
        return value.booleanValue()
    }

    private fun colour(
        value: JsonNode,
        key: String,
        where: String,
    ): String {
        // A non-string value becomes an empty string, which never matches and so fails with the
        // usual message.
        val said = if (value.isString) value.stringValue().trim() else ""
        val match = HEX.matchEntire(said) ?: run {
            throw SheetWorkbookInvalidException("$key in the formatting of $where is a colour such as #c00000")
        }
        val digits = match.groupValues[1].lowercase()
        // A three digit colour doubles each digit, so "c00" becomes "cc0000".
        val six = if (digits.length == 3) digits.map { "$it$it" }.joinToString("") else digits
        return "#$six"
    }

    private fun oneOf(
        value: JsonNode,
        allowed: List<String>,
        key: String,
        where: String,
    ): String {
        val said = if (value.isString) value.stringValue().trim().lowercase() else ""
        if (said !in allowed) {
            throw SheetWorkbookInvalidException("$key in the formatting of $where is one of ${allowed.joinToString(", ")}")
        }
        return said
    }

    private fun decimals(
        value: JsonNode,
        where: String,
    ): Int {
        // The whole-number test compares the value with its rounding, so 2.0 passes but 2.5 fails;
        // the range test then bounds it to 0..30.
        if (!value.isNumber || value.asDouble() != kotlin.math.round(value.asDouble()) || value.asInt() !in 0..DECIMALS_MOST) {
            throw SheetWorkbookInvalidException("decimals in the formatting of $where is a whole number from 0 to $DECIMALS_MOST")
        }
        return value.asInt()
    }

    private fun sides(
        value: JsonNode,
        where: String,
    ): List<String> {
        val said =
            when {
                value.isArray -> (0 until value.size()).map { at ->
                    val node = value.get(at)
                    // Non-string items become empty strings, which are not sides and so make the
                    // whole list fail.
                    if (node.isString) node.stringValue().trim().lowercase() else ""
                }
                value.isString ->
                    when (val one = value.stringValue().trim().lowercase()) {
                        "all" -> SIDES
                        "none", "" -> emptyList()
                        else -> listOf(one)
                    }
                else -> listOf("")
            }
        if (said.any { it !in SIDES }) {
            throw SheetWorkbookInvalidException("border in the formatting of $where is all, none, or a list of the sides to draw: ${SIDES.joinToString(", ")}")
        }
        // Sides come back in the fixed top, right, bottom, left order with duplicates removed,
        // whatever order was written.
        return SIDES.filter { it in said }
    }

    /**
     * The currency symbol goes into a cell's Excel code as it is, so it is kept short and free of
     * quotes and control characters.
     */
    private fun currency(
        value: JsonNode,
        where: String,
    ): String {
        val said = if (value.isString) value.stringValue().trim() else ""
        // A quote would end the quoted symbol inside the Excel code and control characters cannot
        // be shown, so both are refused.
        if (said.isEmpty() || said.length > CURRENCY_LENGTH || said.any { it == '"' || it.isISOControl() }) {
            throw SheetWorkbookInvalidException("currency in the formatting of $where is a symbol of at most $CURRENCY_LENGTH characters, such as zł")
        }
        return said
    }

    /**
     * How many decimals a cell shows: what was set, and where nothing was set, none for a
     * percentage and two otherwise.
     */
    fun decimalsOf(format: SheetCellFormat): Int = format.decimals ?: (if (format.number == PERCENT) 0 else 2)

    /**
     * The Excel number format code a cell is written with; null when the formatting sets no number
     * format.
     */
    fun excelCode(format: SheetCellFormat): String? {
        // Zero decimals writes no dot at all; 2 gives ".00".
        val places = decimalsOf(format).let { if (it == 0) "" else "." + "0".repeat(it) }
        val base = if (format.ungrouped) "0" else "#,##0"
        return when (format.number) {
            NUMBER -> base + places
            // Percentages are never grouped, so the ungrouped flag has no effect here.
            PERCENT -> "0" + places + "%"
            CURRENCY -> (format.currency ?: CURRENCY_USUAL).let { unit ->
                if (unit in CURRENCY_BEFORE) "\"$unit\"$base$places" else "$base$places \"$unit\""
            }
            DATE -> DATE_CODE
            else -> null
        }
    }

    /**
     * Reads an Excel number format code back into a formatting. Only simple codes are understood:
     * one digit section without fractions or exponents; anything else reads as no formatting. A
     * cell marked as a date reads as a date.
     */
    fun fromExcel(
        code: String?,
        isDate: Boolean,
    ): SheetCellFormat {
        val said = code?.trim().orEmpty()
        // "@" is the text format and "General" the default; both mean no number formatting.
        if (said.isEmpty() || said.equals("General", true) || said == "@") return SheetCellFormat.NONE
        // Date detection comes from the caller, since date codes vary too much to parse; any date
        // code becomes the single DATE_CODE.
        if (isDate) return SheetCellFormat(number = DATE)
        // only the first section, the one for positive numbers, is read
        val first = said.substringBefore(';')
        // quoted text, bracketed parts, escaped characters and the _ and * fillers say nothing of the digits
        val bare =
            first
                .replace(Regex("\"[^\"]*\"|\\[[^\\]]*\\]|\\\\.|_.|\\*."), "")
        // With no digit placeholder at all the code shows only text, so it carries no number
        // formatting.
        if (!bare.contains('0') && !bare.contains('#')) return SheetCellFormat.NONE
        // Anything after a percent sign is ignored when judging the digits, so "0.0%" is read from
        // "0.0".
        val shape = bare.substringBefore('%')
        val body = shape.filter { it in "0#?,./Ee" }
        val integer = body.substringBefore('.')
        // Question marks, slashes and exponents mean fractions or scientific notation; a trailing
        // comma scales by thousands. None of these can be expressed in a formatting.
        if (body.any { it in "?/Ee" } || integer.endsWith(',')) return SheetCellFormat.NONE
        // a whole part padded with more than one zero cannot be said here
        if (integer.count { it == '0' } > 1) return SheetCellFormat.NONE
        val ungrouped = !integer.contains(',')
        // Decimals are counted from the first dot followed by digit placeholders, so "#,##0.000"
        // gives 3 and "0%" gives 0.
        val decimals = Regex("\\.([0#]+)").find(bare)?.groupValues?.get(1)?.length ?: 0
        val unit =
            Regex("\"([^\"]+)\"").find(first)?.groupValues?.get(1)?.trim()
                ?: Regex("\\[\\$([^\\]-]+)").find(first)?.groupValues?.get(1)?.trim()
                ?: first.firstOrNull { it in "\$£€¥" }?.toString()
        // A unit too long or holding a quote is dropped, so such a code reads as a plain number
        // rather than failing; this keeps round trips within what currency() would accept.
        val payable = unit?.takeIf { it.isNotEmpty() && it.length <= CURRENCY_LENGTH && '"' !in it }
        return when {
            '%' in bare -> SheetCellFormat(number = PERCENT, decimals = decimals.takeIf { it != 0 })

            payable != null ->
                SheetCellFormat(
                    number = CURRENCY,
                    decimals = decimals.takeIf { it != 2 },
                    currency = payable.takeIf { it != CURRENCY_USUAL },
                    ungrouped = ungrouped,
                )

            else -> SheetCellFormat(number = NUMBER, decimals = decimals.takeIf { it != 2 }, ungrouped = ungrouped)
        }
    }
}
