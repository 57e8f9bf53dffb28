/*
 * Sorts granted skills by name, in ascending natural order.
 */
package io.telrarel.orknux.server.agent

class GrantedSkillNameComparator : Comparator<GrantedSkill> {
    override fun compare(a: GrantedSkill, b: GrantedSkill): Int = compareValues(a.name, b.name)
}
