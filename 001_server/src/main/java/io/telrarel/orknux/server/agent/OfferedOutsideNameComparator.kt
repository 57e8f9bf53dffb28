/*
 * Sorts granted skills by name in ascending natural order, the same as GrantedSkillNameComparator.
 */
package io.telrarel.orknux.server.agent

class OfferedOutsideNameComparator : Comparator<GrantedSkill> {
    override fun compare(a: GrantedSkill, b: GrantedSkill): Int = compareValues(a.name, b.name)
}
