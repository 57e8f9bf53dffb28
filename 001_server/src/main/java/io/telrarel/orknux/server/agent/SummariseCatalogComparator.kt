package io.telrarel.orknux.server.agent

/** Puts skills from the `orknux_skills` catalog before all others. */
class SummariseCatalogComparator : Comparator<GrantedSkill> {
    /**
     * Only catalog membership is compared, so every other pair ties; chain a further comparator
     * for a full order.
     */
    override fun compare(a: GrantedSkill, b: GrantedSkill): Int =
        compareValues(
            if (a.catalog == "orknux_skills") 0 else 1,
            if (b.catalog == "orknux_skills") 0 else 1,
        )
}
