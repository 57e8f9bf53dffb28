package io.telrarel.orknux.server.design

/** Orders table spots by their column. */
internal class SpotColumnComparator : Comparator<DocumentPdfReader.Spot> {
    /**
     * Spots in the same column compare equal, so a stable sort keeps their order.
     */
    override fun compare(a: DocumentPdfReader.Spot, b: DocumentPdfReader.Spot): Int = compareValues(a.column, b.column)
}
