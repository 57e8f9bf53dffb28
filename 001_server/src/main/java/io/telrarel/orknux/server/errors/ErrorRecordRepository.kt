/*
 * Spring Data repository for ErrorRecord keyed by Long that can also run Specification queries
 * such as errorFilter.
 */
package io.telrarel.orknux.server.errors

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor

interface ErrorRecordRepository : JpaRepository<ErrorRecord, Long>, JpaSpecificationExecutor<ErrorRecord>
