package io.telrarel.orknux.server.agent

/** Orders matches by descending number of matched lines. */
class SearchLineCountComparator : Comparator<SkillMatch> {
    /**
     * Arguments are swapped so larger line counts come first; equal counts compare as zero.
     */
    override fun compare(a: SkillMatch, b: SkillMatch): Int = compareValues(b.lines.size, a.lines.size)
}
