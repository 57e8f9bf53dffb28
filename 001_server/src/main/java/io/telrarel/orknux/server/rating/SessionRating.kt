/*
 * Maps one session rating to the session_rating table and builds a JPA Criteria Specification that
 * selects rows from it. The filter always requires withdrawnAt to be null and at to fall in the
 * half-open range [from, to), then adds the optional conditions, all joined with AND. Setting
 * withdrawnAt, the only mutable field, drops a rating out of every query this filter builds.
 */
package io.telrarel.orknux.server.rating

import io.telrarel.orknux.server.usage.PromptSource
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import jakarta.persistence.criteria.Predicate
import java.time.OffsetDateTime
import org.springframework.data.jpa.domain.Specification

/**
 * A verdict on one session: a score plus an optional written review.
 */
@Entity
@Table(name = "session_rating")
class SessionRating(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(nullable = false)
    val at: OffsetDateTime,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long,

    @Column(name = "agent_name", nullable = false)
    val agentName: String,

    @Column(nullable = false)
    val score: Int,

    @Column(columnDefinition = "TEXT")
    val review: String?,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    val source: PromptSource,

    @Column(name = "connection_id")
    val connectionId: Long?,

    @Column(name = "person_key", nullable = false)
    val personKey: String,

    @Column(name = "person_name")
    val personName: String?,

    /** Set when the rating is withdrawn; withdrawn ratings are left out by [ratingFilter]. */
    @Column(name = "withdrawn_at")
    var withdrawnAt: OffsetDateTime? = null,
)

/** Live ratings with `at` in [from, to), optionally narrowed by workspace, source and a free-text search. */
fun ratingFilter(
    from: OffsetDateTime,
    to: OffsetDateTime,
    workspaceId: Long?,
    source: PromptSource?,
    search: String?,
): Specification<SessionRating> = Specification { root, _, cb ->
    val predicates = mutableListOf<Predicate>(
        cb.isNull(root.get<OffsetDateTime?>("withdrawnAt")),
        cb.greaterThanOrEqualTo(root.get("at"), from),
        cb.lessThan(root.get("at"), to),
    )
    /**
     * A null workspace or source adds no condition, so the results span all workspaces or all
     * sources.
     */
    if (workspaceId != null) predicates += cb.equal(root.get<Long>("workspaceId"), workspaceId)
    if (source != null) predicates += cb.equal(root.get<PromptSource>("source"), source)
    if (!search.isNullOrBlank()) {
        // Blank or null search adds nothing; otherwise " Bob " becomes %bob% and matches that text
        // anywhere in a column.
        val q = "%${search.trim().lowercase()}%"
        // A match in any one of the four columns is enough; nullable columns are coalesced to an
        // empty string and each is lowercased, so the match ignores case.
        predicates += cb.or(
            cb.like(cb.lower(cb.coalesce(root.get<String?>("personName"), "")), q),
            cb.like(cb.lower(root.get("personKey")), q),
            cb.like(cb.lower(root.get("agentName")), q),
            cb.like(cb.lower(cb.coalesce(root.get<String?>("review"), "")), q),
        )
    }
    /**
     * With no optional filters, only the live and in-range checks apply.
     */
    cb.and(*predicates.toTypedArray())
}
