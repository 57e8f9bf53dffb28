package io.telrarel.orknux.server.usage

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.math.BigDecimal
import java.time.OffsetDateTime

/**
 * One prompter's token spend and dollar cost in one workspace session, for one model.
 */
@Entity
@Table(name = "person_usage")
class PersonUsage(
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  val id: Long? = null,

  @Column(nullable = false)
  val at: OffsetDateTime,

  @Column(name = "workspace_id", nullable = false)
  val workspaceId: Long,

  @Column(name = "session_id", nullable = false)
  val sessionId: Long,

  @Column(name = "model_id", nullable = false)
  val modelId: Long,

  @Enumerated(EnumType.STRING)
  @Column(nullable = false, length = 16)
  val source: PromptSource,

  /** The connection that delivered the prompter; may be null. */
  @Column(name = "connection_id")
  val connectionId: Long?,

  /** The prompter's upstream identity key. */
  @Column(name = "person_key", nullable = false)
  val personKey: String,

  /** Display name captured when the row was written. */
  @Column(name = "person_name")
  val personName: String?,

  @Column(name = "input_tokens", nullable = false)
  val inputTokens: Long,

  @Column(name = "cached_input_tokens", nullable = false)
  val cachedInputTokens: Long,

  @Column(name = "output_tokens", nullable = false)
  val outputTokens: Long,

  /** Estimated dollar cost. */
  @Column(nullable = false, precision = 20, scale = 8)
  val cost: BigDecimal,

  /** True when the model has no price, so a zero [cost] doesn't mean free. */
  @Column(nullable = false)
  val unpriced: Boolean,
)
