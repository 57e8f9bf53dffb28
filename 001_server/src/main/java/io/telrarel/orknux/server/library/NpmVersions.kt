package io.telrarel.orknux.server.library

import tools.jackson.databind.JsonNode

/**
 * Picks the version of a package an npm range asks for, from the package's registry document: a
 * dist-tag (`latest`), an exact version, `*`, `^`, `~`, `>=`, `x` ranges and `||` alternatives,
 * the highest release that fits. A range it can't read falls back to the latest; one it reads that no release
 * fits gives none.
 */
object NpmVersions {

    /** What a version range written in numbers, wildcards and comparators is made of. */
    private val readable = Regex("[\\s\\d.xX*^~<>=v|]*")

    fun pick(meta: JsonNode, range: String): String? {
        val tags = meta.path("dist-tags")
        val wanted = range.trim()
        if (tags.has(wanted)) return tags.path(wanted).asString()
        val versions = meta.path("versions").propertyNames().toList()
        if (wanted in versions) return wanted
        val alternatives = wanted.split("||").map { it.trim() }
        return versions.filter { '-' !in it }.filter { v -> alternatives.any { fits(v, it) } }
            .maxWithOrNull(compareBy<String>({ parts(it)[0] }, { parts(it)[1] }, { parts(it)[2] }))
            ?: tags.path("latest").takeIf { it.isString && !wanted.matches(readable) }?.asString()
    }

    private fun parts(version: String): List<Int> =
        (version.trimStart('v', '=').substringBefore('-').split('.').map { it.toIntOrNull() ?: -1 } + listOf(-1, -1, -1)).take(3)

    /** Whether [version] fits one range made of space-separated comparators. */
    private fun fits(version: String, range: String): Boolean {
        if (range.isEmpty() || range == "*" || range == "latest") return true
        val v = parts(version)
        return range.split(Regex("\\s+")).all { comparator ->
            val op = comparator.takeWhile { it in "^~<>=" }
            val at = parts(comparator.drop(op.length).replace('x', '*').replace("*", "-1"))
            val given = at.count { it >= 0 }
            when (op) {
                "^" -> {
                    val head = at.indexOfFirst { it > 0 }.let { if (it < 0) given.coerceAtMost(2) else it }
                    (0..head).all { at[it] < 0 || v[it] == at[it] } && compare(v, at) >= 0
                }
                "~" -> (0 until maxOf(1, minOf(given, 2))).all { v[it] == at[it] } && compare(v, at) >= 0
                ">=" -> compare(v, at) >= 0
                ">" -> compare(v, at) > 0
                "<=" -> compare(v, at) <= 0
                "<" -> compare(v, at) < 0
                else -> (0 until 3).all { at[it] < 0 || v[it] == at[it] }
            }
        }
    }

    private fun compare(v: List<Int>, at: List<Int>): Int {
        for (i in 0 until 3) {
            val wanted = at[i].coerceAtLeast(0)
            if (v[i] != wanted) return v[i].compareTo(wanted)
        }
        return 0
    }
}
