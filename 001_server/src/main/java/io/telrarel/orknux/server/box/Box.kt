package io.telrarel.orknux.server.box

import io.telrarel.orknux.connector.security.SecretConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/** One box, kept in the table tin. */
@Entity
@Table(name = "tin")
class Box(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false, length = 255) var name: String = "",
    @Column(length = 255) var label: String? = null,
    /** The URL this server calls to reach it. */
    @Column(nullable = false, length = 1000) var address: String = "",
    /** The shared secret, encrypted at rest. */
    @Convert(converter = SecretConverter::class)
    @Column(name = "token", length = 4000) var token: String? = null,
    @Column(name = "created_at", nullable = false) val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_at", nullable = false) var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 255) var lastModifiedBy: String = "",
)

/** The reserved name of the box the server itself supervises. */
const val LOCAL_BOX_NAME = "local"

/** The reserved id of that seed row. */
const val LOCAL_BOX_ID = "local"

/** The run statuses that still hold sessions on a box. */
val OPEN_STATUSES = setOf("creating", "ready")
