package io.telrarel.orknux.server.security

import jakarta.persistence.CollectionTable
import jakarta.persistence.Column
import jakarta.persistence.ElementCollection
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.Table
import java.time.OffsetDateTime
import org.hibernate.annotations.Fetch
import org.hibernate.annotations.FetchMode

/**
 * A role: what it opens ([scopes]), and the identity provider's groups that give it ([matches]).
 * Workspaces open to roles, and people hold roles here or through their groups. A built-in role
 * comes with the installation and can be neither renamed nor removed.
 */
@Entity
@Table(name = "role")
class Role(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(nullable = false, unique = true, length = 120)
    var name: String,
    @Column(length = 1000)
    var description: String? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "role_scope", joinColumns = [JoinColumn(name = "role_id")])
    @Enumerated(EnumType.STRING)
    @Column(name = "scope", nullable = false, length = 16)
    var scopes: MutableSet<RoleScope> = mutableSetOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "role_match", joinColumns = [JoinColumn(name = "role_id")])
    @Column(name = "group_name", nullable = false, length = 200)
    var matches: MutableSet<String> = mutableSetOf(),
    @Column(nullable = false)
    val builtin: Boolean = false,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
) {
    /** Whoever holds it administers the installation. */
    val administers: Boolean
        get() = RoleScope.ADMIN in scopes
}
