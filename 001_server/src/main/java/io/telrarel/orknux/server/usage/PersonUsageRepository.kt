package io.telrarel.orknux.server.usage

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Usage rows for one prompter in one session, per model; ids are database-generated.
 */
interface PersonUsageRepository : JpaRepository<PersonUsage, Long> {

  /**
   * The newest row of one session whose source is not [source], or null when there is none.
   */
  fun findFirstBySessionIdAndSourceNotOrderByAtDesc(sessionId: Long, source: PromptSource): PersonUsage?
}
