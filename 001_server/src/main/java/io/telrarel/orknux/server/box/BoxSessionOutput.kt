package io.telrarel.orknux.server.box

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * What an execution in a box session printed, as far as it was kept, and whether more was left
 * than was kept.
 */
@Entity
@Table(name = "tin_session_output")
class BoxSessionOutput(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "tin_session_id", nullable = false)
    val boxSessionId: Long = 0,
    @Column(name = "execution_id", nullable = false, length = 255)
    val executionId: String = "",
    @Column(name = "start_offset", nullable = false)
    val startOffset: Long = 0,
    @Column(nullable = false)
    val text: String = "",
    @Column(nullable = false)
    val truncated: Boolean = false,
)
