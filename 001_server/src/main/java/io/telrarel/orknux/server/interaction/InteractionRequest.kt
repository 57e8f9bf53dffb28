/*
 * Stores one question asked within a workspace and session, with its choices and, once answered,
 * the answer. Fields fixed at creation are val; only the answer fields (chosen, chosenBy,
 * chosenAt, outcome, answerText) are var and can change later. options holds the choice list as
 * JSON text in the form InteractionOptions writes, and its default "[]" decodes to no options.
 */
package io.telrarel.orknux.server.interaction

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * Every constructor parameter has a default, so Kotlin emits the no-argument constructor JPA
 * needs; id stays null until the IDENTITY insert fills it, and createdAt is stamped when the
 * object is built.
 */
@Entity
@Table(name = "interaction_request")
class InteractionRequest(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,

    @Column(name = "llm_session_id", nullable = false)
    val llmSessionId: Long = 0,

    @Column(nullable = false, length = 60)
    val kind: String = "",

    @Column(name = "subject_id")
    val subjectId: Long? = null,

    @Column(name = "asked_by", length = 255)
    val askedBy: String? = null,

    @Column(nullable = false, columnDefinition = "text")
    val question: String = "",

    @Column(nullable = false, columnDefinition = "text")
    val options: String = "[]",

    @Column(columnDefinition = "text")
    val items: String? = null,

    /** Filled on answer; null while pending. */
    @Column(length = 60)
    var chosen: String? = null,

    @Column(name = "chosen_by", length = 255)
    var chosenBy: String? = null,

    @Column(name = "chosen_at")
    var chosenAt: OffsetDateTime? = null,

    /** What the action did. */
    @Column(columnDefinition = "text")
    var outcome: String? = null,

    @Column(nullable = false)
    val multiple: Boolean = false,

    // Whether the answerer may add free text. Defaults false.
    @Column(name = "allows_text", nullable = false)
    val allowsText: Boolean = false,

    // The free-text answer, if one was given.
    @Column(name = "answer_text", columnDefinition = "text")
    var answerText: String? = null,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now()
)
