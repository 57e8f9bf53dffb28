package io.telrarel.orknux.server.design

/** Orders items from the top of the page down. */
internal class ItemTopComparator : Comparator<DocumentPdfReader.Item> {
    /**
     * Smaller top comes first, since top is measured down from the page's upper edge.
     */
    override fun compare(a: DocumentPdfReader.Item, b: DocumentPdfReader.Item): Int = compareValues(a.top, b.top)
}
