/*
 * Orders Spring resources by their description strings, compared lexicographically through
 * compareValues.
 */
package io.telrarel.orknux.server.embedded

import org.springframework.core.io.Resource

class ResourceDescriptionComparator : Comparator<Resource> {
    override fun compare(a: Resource, b: Resource): Int = compareValues(a.description, b.description)
}
