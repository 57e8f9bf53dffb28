package io.telrarel.orknux.server.chat

/** Sorts by the first group of [BuiltInTools.ENTRY], or by the whole string where it doesn't match. */
private class EntryOrder : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // A name that doesn't match is compared whole, so mixed inputs still give one consistent
        // order.
        val left = BuiltInTools.ENTRY.find(a)?.groupValues?.get(1) ?: a
        val right = BuiltInTools.ENTRY.find(b)?.groupValues?.get(1) ?: b
        return compareValues(left, right)
    }
}
