package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.security.Role
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.JoinTable
import jakarta.persistence.ManyToMany
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A person the installation knows: one of its own accounts ([UserType.INTERNAL], with a password
 * and roles kept here), or someone the identity provider signed in, recorded at each sign-in with
 * what the provider said of them ([resolvedAdmin], [resolvedRoles]).
 */
@Entity
@Table(name = "app_user")
class AppUser(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(nullable = false, unique = true, length = 120)
    var username: String,
    @Column(name = "display_name", nullable = false, length = 200)
    var displayName: String = username,
    @Enumerated(EnumType.STRING)
    @Column(name = "user_type", nullable = false, length = 16)
    val type: UserType = UserType.INTERNAL,
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
        name = "app_user_role",
        joinColumns = [JoinColumn(name = "user_id")],
        inverseJoinColumns = [JoinColumn(name = "role_id")],
    )
    var roles: MutableSet<Role> = mutableSetOf(),
    /** The password's hash; null for people who sign in elsewhere. */
    @Column(name = "password_hash", length = 200)
    var passwordHash: String? = null,
    /** Where the account came from: the directory, a provider, the desktop app, an administrator. */
    @Column(length = 40)
    var source: String? = null,
    @Column(length = 320)
    var email: String? = null,
    /** The person set [email] here, so the provider's address no longer replaces it. */
    @Column(name = "email_chosen", nullable = false)
    var emailChosen: Boolean = false,
    @Column(name = "email_notifications", nullable = false)
    var emailNotifications: Boolean = true,
    @Column(length = 20)
    var language: String? = null,
    @Column(name = "time_zone", length = 64)
    var timeZone: String? = null,
    @Column(name = "chat_cost_shown", nullable = false)
    var chatCostShown: Boolean = true,
    @Column(name = "chat_avatar_shown", nullable = false)
    var chatAvatarShown: Boolean = true,
    @Column(name = "chat_speed_shown", nullable = false)
    var chatSpeedShown: Boolean = true,
    /** Whether the identity provider made them an administrator at their last sign-in. */
    @Column(name = "resolved_admin", nullable = false)
    var resolvedAdmin: Boolean = false,
    /** The ids of the roles the identity provider's groups gave them at their last sign-in, comma-separated. */
    @Column(name = "resolved_roles", length = 2000)
    var resolvedRoles: String? = null,
    @Column(name = "last_signed_in_at")
    var lastSignedInAt: OffsetDateTime? = null,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
)
