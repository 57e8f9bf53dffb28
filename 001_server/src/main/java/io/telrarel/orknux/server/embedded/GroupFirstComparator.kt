/*
 * Orders index groups by their first element; an empty group throws NoSuchElementException.
 */
package io.telrarel.orknux.server.embedded

class GroupFirstComparator : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (a as List<Int>).first(),
        (b as List<Int>)
            .first(),
    )
}
