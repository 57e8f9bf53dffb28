package io.telrarel.orknux.server.research

// Orders lists by their elements joined with NUL separators.
internal class SignatureComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Any non-list element throws ClassCastException; joined signatures compare
        // lexicographically, so ["a","b"] precedes ["ab"].
        val labels = a as List<*>
        val signatureA = labels.joinToString("\u0000")
        val labelsB = b as List<*>
        val signatureB = labelsB.joinToString("\u0000")
        return signatureA.compareTo(signatureB)
    }
}
