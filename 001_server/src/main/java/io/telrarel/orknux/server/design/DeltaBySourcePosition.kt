package io.telrarel.orknux.server.design

import com.github.difflib.patch.AbstractDelta

/** Porządkuje różnice według ich pozycji w tekście źródłowym. */
private class DeltaBySourcePosition<T> : Comparator<AbstractDelta<T>> {

    /**
     * Only the source position is compared, so two deltas at the same position are treated as
     * equal.
     */
    override fun compare(a: AbstractDelta<T>, b: AbstractDelta<T>): Int =
        a.source.position.compareTo(b.source.position)
}
