/*
 * Builds a JPA Criteria Specification over SessionFlag that always limits flaggedAt to the
 * closed-open window [from, to). It then ANDs in one predicate for each non-null optional filter,
 * and the result can be run through SessionFlagRepository's specification queries.
 */
@file:JvmName("SessionFlagKt")

package io.telrarel.orknux.server.flag

import org.springframework.data.jpa.domain.Specification
import java.time.OffsetDateTime
import java.util.Locale

/**
 * Builds the Specification for the session flag filter fields plus the from/to time window.
 */
fun flagFilter(
    from: OffsetDateTime,
    to: OffsetDateTime,
    workspaceId: Long?,
    type: SessionFlagType?,
    severityFrom: Int?,
    severityTo: Int?,
    state: SessionFlagState?,
    search: String?,
): Specification<SessionFlag> = Specification { root, _, cb ->
    val rules = ArrayList<jakarta.persistence.criteria.Predicate>(9)
    rules += cb.greaterThanOrEqualTo(root.get<OffsetDateTime>(SessionFlag::flaggedAt.name), from)
    // Strict less-than makes to exclusive, so a flag stamped exactly at to falls into the next
    // window.
    rules += cb.lessThan(root.get<OffsetDateTime>(SessionFlag::flaggedAt.name), to)
    if (workspaceId != null) rules += cb.equal(root.get<Long>(SessionFlag::workspaceId.name), workspaceId)
    if (type != null) rules += cb.equal(root.get<SessionFlagType>(SessionFlag::type.name), type)
    if (severityFrom != null) rules += cb.greaterThanOrEqualTo(root.get(SessionFlag::severity.name), severityFrom)
    if (severityTo != null) rules += cb.lessThanOrEqualTo(root.get(SessionFlag::severity.name), severityTo)
    when (state) {
        // OPEN versus CLEARED depends only on whether clearedAt is null.
        SessionFlagState.OPEN -> rules += cb.isNull(root.get<Any>(SessionFlag::clearedAt.name))
        SessionFlagState.CLEARED -> rules += cb.isNotNull(root.get<Any>(SessionFlag::clearedAt.name))
        null -> Unit
    }
    if (search != null) {
        // Trimming and lowering with Locale.ROOT, then comparing against lower(note), gives a
        // case-insensitive contains-match; a blank search adds no predicate.
        val needle = search.trim().lowercase(Locale.ROOT)
        if (needle.isNotEmpty()) {
            rules += cb.like(
                cb.lower(root.get(SessionFlag::note.name)),
                "%$needle%",
            )
        }
    }
    cb.and(*rules.toTypedArray())
}
