/*
 * Finds the kept output of one execution in a box session; the existence check lets BoxSessionLog
 * skip executions already kept.
 */
package io.telrarel.orknux.server.box

import org.springframework.data.jpa.repository.JpaRepository

interface BoxSessionOutputRepository : JpaRepository<BoxSessionOutput, Long> {
    fun findByBoxSessionIdAndExecutionId(boxSessionId: Long, executionId: String): BoxSessionOutput?
    fun existsByBoxSessionIdAndExecutionId(boxSessionId: Long, executionId: String): Boolean
}
