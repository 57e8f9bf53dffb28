@file:JvmName("DesignDocumentKt")

package io.telrarel.orknux.server.design

import org.springframework.data.jpa.domain.Specification

/**
 * Document-list filter: workspace scope, optionally one catalog, and a
 * substring search over name + plain text. The wildcard characters in the
 * search term are escaped so users can't turn the needle into a pattern.
 */
fun documentFilter(
    workspaceId: Long,
    catalogId: Long?,
    search: String?
): Specification<DesignDocument> = Specification { root, _, builder ->
    buildList {
        // The workspace condition is always present, so the array passed to and() is never empty.
        add(builder.equal(root.get<Long>("workspaceId"), workspaceId))
        if (catalogId != null) {
            add(builder.equal(root.get<Long>("catalogId"), catalogId))
        }
        // A null, empty or blank search adds no condition.
        val term = search?.trim()
        if (!term.isNullOrEmpty()) {
            // With search "50%_a" the needle becomes "%50\%\_a%", so percent and underscore match
            // only themselves. Backslash is doubled first so the later escapes are not escaped
            // again.
            val needle = "%" + term.lowercase()
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_") + "%"
            add(
                builder.or(
                    builder.like(builder.lower(root.get("name")), needle, '\\'),
                    builder.like(builder.lower(root.get("plainText")), needle, '\\')
                )
            )
        }
    }.toTypedArray()
        .let { builder.and(*it) }
}
