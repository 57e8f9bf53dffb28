/*
 * Maps a workspace issue to its table, loading type, labels and comments eagerly, with comments
 * ordered by creation time then id and cascaded with the issue. issueFilter turns optional facets
 * into one Spring Data JPA Specification in which the workspace match is always present and every
 * supplied facet adds a predicate joined by AND. Label tests go through carriesLabel, which wraps
 * each one in an EXISTS subquery tied back to the outer issue.
 */
package io.telrarel.orknux.server.issue

import jakarta.persistence.CascadeType
import jakarta.persistence.CollectionTable
import jakarta.persistence.Column
import jakarta.persistence.ElementCollection
import jakarta.persistence.Embedded
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.OrderBy
import jakarta.persistence.Table
import jakarta.persistence.criteria.CriteriaBuilder
import jakarta.persistence.criteria.CriteriaQuery
import jakarta.persistence.criteria.Expression
import jakarta.persistence.criteria.Predicate
import jakarta.persistence.criteria.Root
import java.time.OffsetDateTime
import org.springframework.data.jpa.domain.Specification

/**
 * A workspace's issue, numbered within the workspace, with its labels and its comments in the
 * order they were written.
 */
@Entity
@Table(name = "workspace_issue")
class Issue(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false)
    val number: Int,
    @Column(nullable = false, length = 200)
    var title: String,
    @Column(columnDefinition = "text")
    var description: String? = null,
    @Column(nullable = false, length = 32)
    var status: String,
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "type_id")
    var type: IssueType? = null,
    @Column(nullable = false, length = 120)
    val reporter: String,
    @Embedded
    var assignee: Assignee? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "workspace_issue_label", joinColumns = [JoinColumn(name = "issue_id")])
    @Column(name = "label", nullable = false, length = 60)
    var labels: MutableSet<String> = mutableSetOf(),
    @OneToMany(cascade = [CascadeType.ALL], orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "issue_id", nullable = false)
    @OrderBy("createdAt asc, id asc")
    var comments: MutableList<IssueComment> = mutableListOf(),
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
    @Column(name = "last_comment_at")
    var lastCommentAt: OffsetDateTime? = null,
)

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
        // A null status skips this facet; otherwise the stored status must equal it exactly.
        if (status != null) conjuncts += cb.equal(issue.get<String>("status"), status)
        // AnyType adds nothing, Untyped requires no type, and OfType compares the type's id.
        when (type) {
            AnyType -> {}
            Untyped -> conjuncts += cb.isNull(issue.get<Any>("type"))
            is OfType -> conjuncts += cb.equal(issue.get<Any>("type").get<Long>("id"), type.id)
        }

        // Blank or whitespace-only search text is ignored, so it never narrows the result.
        if (search != null && search.trim().isNotEmpty()) {
            // For example "  Bug " becomes "%bug%", a case-insensitive contains match because each
            // compared column is lowercased too.
            val like = "%" + search.trim().lowercase() + "%"
            // Any one hit suffices; coalesce makes a null description compare as empty text.
            conjuncts += cb.or(
                cb.like(cb.lower(issue.get("title")), like),
                cb.like(cb.lower(cb.coalesce(issue.get<String>("description"), "")), like),
                carriesLabel(issue, query, cb) { cb.like(it, like) },
            )
        }

        // Each wanted label adds its own EXISTS, so an issue must carry every listed label; an
        // empty list adds nothing.
        labels.forEach { label ->
            val wanted = label.lowercase()
            conjuncts += carriesLabel(issue, query, cb) { cb.equal(it, wanted) }
        }

        // Null leaves assignees unconstrained, while an empty collection matches no issue.
        if (assignedTo != null) {
            conjuncts +=
                if (assignedTo.isEmpty()) {
                    // An OR with no terms is false.
                    cb.disjunction()
                } else {
                    val hadBy = issue.get<Assignee>("assignee")
                    // An issue matches if its embedded assignee equals any listed (kind, id) pair
                    // in both parts.
                    cb.or(
                        *assignedTo
                            .map { (kind, id) -> cb.and(cb.equal(hadBy.get<AssigneeKind>("kind"), kind), cb.equal(hadBy.get<String>("id"), id)) }
                            .toTypedArray(),
                    )
                }
        }

        cb.and(*conjuncts.toTypedArray())
    }

/**
 * Does the issue behind [issue] carry a label the [probe] is true of? Checked in a subquery.
 */
private fun carriesLabel(issue: Root<Issue>, query: CriteriaQuery<*>, cb: CriteriaBuilder, probe: (Expression<String>) -> Predicate): Predicate {
    val sub = query.subquery(Int::class.java)
    // A second Issue root, matched to the outer row by entity equality in the where clause below.
    val of = sub.from(Issue::class.java)
    // Inner join, so an issue without labels yields no rows and fails the probe.
    val label = of.join<Issue, String>("labels")
    sub
        .select(cb.literal(1))
        .where(cb.equal(of, issue), probe(cb.lower(label)))
    // True when at least one of the issue's labels, lowercased, satisfies the probe.
    return cb.exists(sub)
}
