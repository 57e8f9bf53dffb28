/*
 * Lists the kinds of element a wireframe can hold. Each kind carries the key it is looked up by, a
 * box flag, and `said`, a plain account of how it is drawn and which props it reads. `checkable`
 * picks out the three kinds whose `props.checked` sets a state.
 */
package io.telrarel.orknux.server.design

/**
 * The elements a wireframe may hold.
 */
enum class WireframeElementType(val key: String, val box: Boolean, val said: String) {

    FRAME("frame", true, "a screen or a panel, drawn as a titled outline the other elements sit inside; its text is the title"),
    RECT("rect", true, "a plain box: a card, an area, a block"),
    TEXT("text", true, "words with no outline; props.size is the font size in pixels, 14 when absent, and props.weight is bold or normal"),
    BUTTON("button", true, "a button whose text is its label; props.variant primary draws it filled"),
    INPUT("input", true, "a text field whose text is its placeholder"),
    IMAGE("image", true, "a picture: props.artifact names one of the workspace's pictures, such as DESIGN-12, drawn to fit the box; without it a placeholder drawn as a box with a cross; its text, if any, is a caption"),
    /**
     * LINE and ARROW are the only kinds with box false, since their w and h give the offset to the
     * end point.
     */
    LINE("line", false, "a straight line from (x, y) to (x + w, y + h)"),
    ARROW("arrow", false, "a line from (x, y) to (x + w, y + h) with an arrowhead at its end"),
    NOTE("note", true, "a sticky note: an annotation about the design rather than part of it"),
    CHECKBOX("checkbox", true, "a checkbox with its label as its text; props.checked true draws it ticked"),
    RADIO("radio", true, "a radio button with its label as its text; props.checked true draws it chosen"),
    TOGGLE("toggle", true, "an on and off switch with its label as its text; props.checked true draws it on");

    /** True for the elements whose state can be set. */
    val checkable: Boolean get() = this == CHECKBOX || this == RADIO || this == TOGGLE

    /**
     * byKey(" Button ") trims and lowercases to "button" and returns BUTTON, while a null key
     * matches no entry and gives null.
     */
    companion object {
        /** The type under its key, trimmed and lower case, or `null` when no type has it. */
        fun byKey(key: String?): WireframeElementType? =
                entries.firstOrNull { it.key == key?.trim()?.lowercase() }
    }
}
