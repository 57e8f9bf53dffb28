package io.telrarel.orknux.shell

/** Orders version numbers the way releases are numbered, so an update is offered only when it is newer. */
object Versions {
    /**
     * Negative, zero or positive as [a] is older than, the same as or newer than [b]. The dotted numbers
     * are compared one by one (a missing one counts as 0); a pre-release (`1.2.0-rc.1`) comes before its release.
     */
    fun compare(a: String, b: String): Int {
        val (coreA, preA) = a.trim().removePrefix("v").split('-', limit = 2).let { it[0] to it.getOrNull(1) }
        val (coreB, preB) = b.trim().removePrefix("v").split('-', limit = 2).let { it[0] to it.getOrNull(1) }
        val numbersA = coreA.split('.').map { it.toIntOrNull() ?: 0 }
        val numbersB = coreB.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(numbersA.size, numbersB.size)) {
            val order = numbersA.getOrElse(i) { 0 }.compareTo(numbersB.getOrElse(i) { 0 })
            if (order != 0) return order
        }
        return when {
            preA == preB -> 0
            preA == null -> 1
            preB == null -> -1
            else -> preA.compareTo(preB)
        }
    }
}
