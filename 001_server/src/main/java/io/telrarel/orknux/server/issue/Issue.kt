package io.telrarel.orknux.server.issue

import jakarta.persistence.criteria.CriteriaBuilder
import jakarta.persistence.criteria.CriteriaQuery
import jakarta.persistence.criteria.Expression
import jakarta.persistence.criteria.Predicate
import jakarta.persistence.criteria.Root
import org.springframework.data.jpa.domain.Specification

/**
 * A filter for issues, gathered into one entity predicate. `OR` within a facet, `AND` between them.
 */
fun issueFilter(
    workspaceId: Long,
    status: String?,
    search: String?,
    labels: Collection<String> = emptyList(),
    assignedTo: Collection<Pair<AssigneeKind, String>>? = null,
    type: IssueTypeWanted = AnyType,
): Specification<Issue> =
    Specification { issue, query, cb ->
        val conjuncts = mutableListOf<Predicate>(cb.equal(issue.get<Long>("workspaceId"), workspaceId))
        if (status != null) conjuncts += cb.equal(issue.get<String>("status"), status)
        when (type) {
            AnyType -> {}
            Untyped -> conjuncts += cb.isNull(issue.get<Any>("type"))
            is OfType -> conjuncts += cb.equal(issue.get<Any>("type").get<Long>("id"), type.id)
        }

        // A blank or whitespace-only search adds no condition; "  Bug " becomes "%bug%".
        if (search != null && search.trim().isNotEmpty()) {
            val like = "%" + search.trim().lowercase() + "%"
            conjuncts += cb.or(
                cb.like(cb.lower(issue.get("title")), like),
                cb.like(cb.lower(cb.coalesce(issue.get<String>("description"), "")), like),
                carriesLabel(issue, query, cb) { cb.like(it, like) },
            )
        }

        // Each label adds its own subquery, so an issue must carry every listed label; matching
        // ignores case on both sides.
        labels.forEach { label ->
            val wanted = label.lowercase()
            conjuncts += carriesLabel(issue, query, cb) { cb.equal(it, wanted) }
        }

        if (assignedTo != null) {
            conjuncts +=
                if (assignedTo.isEmpty()) {
                    // An empty list is an always-false predicate, so it matches no issue, unlike
                    // null, which leaves assignees unfiltered.
                    cb.disjunction()
                } else {
                    val hadBy = issue.get<Assignee>("assignee")
                    cb.or(
                        *assignedTo
                            .map { (kind, id) -> cb.and(cb.equal(hadBy.get<AssigneeKind>("kind"), kind), cb.equal(hadBy.get<String>("id"), id)) }
                            .toTypedArray(),
                    )
                }
        }

        // There is always the workspace conjunct, so this is never an empty AND.
        cb.and(*conjuncts.toTypedArray())
    }

/**
 * Does the issue behind [issue] carry a label the [probe] is true of? Checked in a subquery.
 */
private fun carriesLabel(issue: Root<Issue>, query: CriteriaQuery<*>, cb: CriteriaBuilder, probe: (Expression<String>) -> Predicate): Predicate {
    // A correlated EXISTS rather than a join keeps one row per issue however many labels match.
    val sub = query.subquery(Int::class.java)
    val of = sub.from(Issue::class.java)
    val label = of.join<Issue, String>("labels")
    sub
        .select(cb.literal(1))
        .where(cb.equal(of, issue), probe(cb.lower(label)))
    return cb.exists(sub)
}
