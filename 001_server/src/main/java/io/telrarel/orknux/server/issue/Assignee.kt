/*
 * Embeds an assignee's kind and id as two nullable columns in the owning entity's table.
 */
package io.telrarel.orknux.server.issue

import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

/**
 * The kind is stored by its enum name, not its ordinal.
 */
@Embeddable
class Assignee(
    @Enumerated(EnumType.STRING)
    @Column(name = "assignee_kind", length = 16)
    var kind: AssigneeKind? = null,
    @Column(name = "assignee_id", length = 120)
    var id: String? = null,
)
