package io.telrarel.orknux.server.agent

/** The skills that were found, and the names of those that were not. */
data class ResolvedSkills(val found: List<GrantedSkill>, val missing: List<String>)
