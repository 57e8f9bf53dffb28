/*
 * Builds a JPA criteria specification that selects ErrorRecord rows whose at lies in the half-open
 * range [from, to), optionally narrowed by workspace, source and a case-insensitive search of
 * subject or message, with all conditions joined by AND.
 */
@file:JvmName("ErrorRecordKt")

package io.telrarel.orknux.server.errors

import java.time.OffsetDateTime
import java.util.Locale

import org.springframework.data.jpa.domain.Specification

/** Builds a [ErrorRecord] specification for a date range and the given filters. */
fun errorFilter(
  from: OffsetDateTime,
  to: OffsetDateTime,
  workspaceId: Long?,
  source: ErrorSource?,
  search: String?,
): Specification<ErrorRecord> =
  Specification { root, _, cb ->
    val predicates = mutableListOf(
      cb.greaterThanOrEqualTo(root.get<OffsetDateTime>("at"), from),
      cb.lessThan(root.get<OffsetDateTime>("at"), to),
    )
    if (workspaceId != null) {
      predicates.add(cb.equal(root.get<Long>("workspaceId"), workspaceId))
    }
    if (source != null) {
      predicates.add(cb.equal(root.get<ErrorSource>("source"), source))
    }
    if (!search.isNullOrBlank()) {
      // A null or blank search adds no condition; " Disk " becomes %disk%, and any % or _ typed in
      // the search still act as LIKE wildcards.
      val like = "%${search.trim().lowercase(Locale.ROOT)}%"
      predicates.add(cb.or(
        cb.like(cb.lower(root.get<String>("subject")), like),
        cb.like(cb.lower(root.get<String>("message")), like),
      ))
    }
    cb.and(*predicates.toTypedArray())
  }
