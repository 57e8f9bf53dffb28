package io.telrarel.orknux.server.box

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * One recorded event of a box session.
 */
@Entity
@Table(name = "tin_session_event")
class BoxSessionEvent(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(name = "tin_session_id", nullable = false) val boxSessionId: Long = 0,
    @Column(nullable = false) val seq: Long = 0,
    @Column(nullable = false, length = 64) val at: String = "",
    @Column(nullable = false, length = 255) val type: String = "",
    @Column(nullable = false) val data: String = "",
)
