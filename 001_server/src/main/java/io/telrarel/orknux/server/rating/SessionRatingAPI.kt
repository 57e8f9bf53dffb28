/*
 * Exposes GraphQL operations for rating chat sessions: admin-only reads and toggles of two
 * installation switches, review submission and listing for chats the caller owns, and an admin
 * report over stored ratings. Both switches are written through `settings`, audited, then re-read
 * and returned through `switchView`, so reads and writes answer with the same view shape. Review
 * operations look up the chat, check ownership and only then touch the LLM session behind it. The
 * report loads every matching rating, computes totals, per-score counts and daily points over that
 * full set, then sorts and pages it in memory before fetching session titles and workspace names
 * for the visible rows only.
 */
package io.telrarel.orknux.server.rating

import io.telrarel.orknux.connector.model.LlmModelRepository
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.chat.ChatOwnership
import io.telrarel.orknux.server.chat.ChatService
import io.telrarel.orknux.server.chat.ChatSessionNotFoundException
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.usage.PromptSource
import io.telrarel.orknux.server.usage.Prompter
import io.telrarel.orknux.server.usage.UsageReportAPI
import io.telrarel.orknux.server.usage.UsageReportFilter
import io.telrarel.orknux.server.usage.UsageTracking
import io.telrarel.orknux.server.usage.UsageTrackingView
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * GraphQL surface for session ratings: the installation switches, reviews
 * that authenticated users send on their own chats, and the admin report.
 */
@Controller
class SessionRatingAPI(
  private val settings: InstallationSettings,
  private val access: WorkspaceAccess,
  private val audit: WorkspaceAuditRecorder,
  private val ratings: SessionRatingRepository,
  private val sessions: LlmSessionRepository,
  private val workspaces: WorkspaceRepository,
  private val tools: RatingTools,
  private val chats: ChatService,
  private val ownership: ChatOwnership,
  private val agents: AgentRepository,
  private val models: LlmModelRepository,
  private val usage: UsageTracking
) {
  /** Whether chat reviews are switched on; the chat gates itself on it. */
  @QueryMapping
  fun sessionReviewsOffered(): Boolean = settings.chatReviews()

  /**
   * Admin-only; reports the current chat-review switch together with when and by whom it last
   * changed.
   */
  @QueryMapping
  fun chatReviewsEnabled(): UsageTrackingView {
    access.requireAdmin()
    return switchView(settings.chatReviews(), settings.chatReviewsChanged())
  }

  @MutationMapping
  fun setChatReviews(@Argument enabled: Boolean): UsageTrackingView {
    access.requireAdmin()
    // The change is stamped with the authenticated user's name, or "system" when no authentication
    // is present.
    settings.setChatReviews(enabled, SecurityContextHolder.getContext().authentication?.name ?: "system")
    audit.record(
      null,
      WorkspaceAuditCategory.WORKSPACE,
      if (enabled) "Chat reviews turned on" else "Chat reviews turned off"
    )
    // Reads the setting back after writing, so the returned view carries the stored value and its
    // new change stamp.
    return switchView(settings.chatReviews(), settings.chatReviewsChanged())
  }

  /**
   * Stores a review of the user's chat session.
   */
  @MutationMapping
  fun sendChatReview(
    @Argument chatId: Long,
    @Argument score: Int,
    @Argument review: String?
  ): Boolean {
    // An unknown chat id throws, and ownership is enforced before any session or rating is read.
    val chat = chats.session(chatId) ?: throw ChatSessionNotFoundException(chatId)
    ownership.requireOwn(chat)
    // A chat without a reviewable LLM session is refused with a message meant for the user.
    val llmSessionId = chats.reviewSession(chat)
      ?: throw ReviewRefusedException("This chat has had no answer to review yet.")
    // The review target is the agent's name when the chat has an agent that still exists,
    // otherwise the model's name, otherwise empty; a chat whose agent was deleted therefore falls
    // through to its model.
    val targetName = chat.agentId?.let { agents.findById(it).orElse(null)?.name }
      ?: chat.modelId?.let { models.findById(it).orElse(null)?.name }
      ?: ""
    val prompter =
      usage.named(Prompter(PromptSource.ORKNUX, SecurityContextHolder.getContext().authentication?.name ?: "system"))
    // Storing the review is delegated to `tools`; this method only answers true once that call
    // returns without throwing.
    tools.send(llmSessionId, targetName, prompter, score, review, true)
    return true
  }

  /** The reviews of one chat, oldest first. */
  @QueryMapping
  fun chatReviews(@Argument chatId: Long): List<ChatReviewView> {
    val chat = chats.session(chatId) ?: throw ChatSessionNotFoundException(chatId)
    ownership.requireOwn(chat)
    // A chat that never got an LLM session has no reviews, so this returns an empty list rather
    // than failing.
    val llmSessionId = chat.llmSessionId ?: return emptyList()
    return ratings.findBySessionIdOrderByAtAsc(llmSessionId).map {
      // The reviewer shows as the person name, falling back to the person key; the withdrawal time
      // stays null for reviews not withdrawn.
      ChatReviewView(
        requireNotNull(it.id),
        it.at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        it.score,
        it.review,
        it.personName ?: it.personKey,
        it.withdrawnAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
      )
    }
  }

  /**
   * Admin-only; same view as the chat-review switch, but for session ratings.
   */
  @QueryMapping
  fun sessionRatingsEnabled(): UsageTrackingView {
    access.requireAdmin()
    return switchView(settings.sessionRatings(), settings.sessionRatingsChanged())
  }

  @MutationMapping
  fun setSessionRatings(@Argument enabled: Boolean): UsageTrackingView {
    access.requireAdmin()
    settings.setSessionRatings(enabled, SecurityContextHolder.getContext().authentication?.name ?: "system")
    audit.record(
      null,
      WorkspaceAuditCategory.WORKSPACE,
      if (enabled) "Session ratings turned on" else "Session ratings turned off"
    )
    return switchView(settings.sessionRatings(), settings.sessionRatingsChanged())
  }

  @QueryMapping
  @Transactional(readOnly = true)
  fun sessionRatings(
    @Argument filter: UsageReportFilter?,
    @Argument page: Int?,
    @Argument size: Int?,
    @Argument order: String?,
    @Argument ascending: Boolean?
  ): SessionRatingReportView {
    access.requireAdmin()
    val period = UsageReportAPI.Period.of(filter)

    // Everything matching the filter is loaded, because the total, average, score counts and daily
    // points cover the whole result and only `rows` is paged.
    val all = ratings.findAll(ratingFilter(period.from, period.to, filter?.workspaceId, filter?.source, filter?.search))
    // A negative or missing page becomes 0.
    val pageIndex = (page ?: 0).coerceAtLeast(0)
    // Size defaults to 25 and is clamped to 1..200; page 2 with size 500 uses size 200 and skips
    // 400 rows.
    val pageSize = (size ?: DEFAULT_PAGE).coerceIn(1, MAX_PAGE)

    val rows = arranged(all, order, ascending).drop(pageIndex * pageSize).take(pageSize)
    // Sessions and workspaces are fetched only for ids on the current page, deduplicated through
    // sets.
    val sessionsById = sessions.findAllById(rows.map { it.sessionId }.toSet()).associateBy { it.id }
    val workspaceNames =
      workspaces.findAllById(rows.map { it.workspaceId }.toSet()).associate { it.id to it.name }

    // An empty result yields a null average instead of the NaN that averaging an empty list would
    // give.
    val average = all.takeIf(List<SessionRating>::isNotEmpty)?.map { it.score }?.average()
    return SessionRatingReportView(
      total = all.size,
      average = average,
      counts = (1..5).map { score -> all.count { it.score == score } },
      days = daysOf(all, period),
      rows = rows.map { rating ->
        with(rating) {
          // A session title falls back to the session key, and it is null when the session no
          // longer exists.
          SessionRatingView(
            id = id!!,
            at = at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            score = score,
            review = review,
            sessionId = sessionId,
            sessionTitle = sessionsById[sessionId]?.let { it.title ?: it.sessionKey },
            workspaceId = workspaceId,
            workspaceName = workspaceNames[workspaceId],
            agentName = agentName,
            source = source,
            personKey = personKey,
            personName = personName
          )
        }
      }
    )
  }

  // One point per local day of the period, zero-filled.
  private fun daysOf(all: List<SessionRating>, period: UsageReportAPI.Period): List<RatingDayView> {
    // Days are bucketed in the server's default time zone, so the report's day boundaries follow
    // the host setting.
    val zone = ZoneId.systemDefault()
    val byDay = all.groupBy { it.at.atZoneSameInstant(zone).toLocalDate() }
    val first = period.from.atZoneSameInstant(zone).toLocalDate()
    // The period end is treated as exclusive: midnight of day 1 to midnight of day 8 gives days 1
    // through 7, seven points.
    val last = period.to.atZoneSameInstant(zone).toLocalDate().minusDays(1)
    // Each day gets five counts, indexed score 1 to 5, and a null average when nothing was rated
    // that day.
    return generateSequence(first) { it.plusDays(1) }
      .takeWhile { !it.isAfter(last) }
      .map { day ->
        val rated = byDay[day].orEmpty()
        RatingDayView(
          day = day.toString(),
          counts = (1..5).map { score -> rated.count { it.score == score } },
          average = rated.takeIf(List<SessionRating>::isNotEmpty)?.map { it.score }?.average()
        )
      }
      .toList()
  }

  // Sorts by the chosen column, ties broken by id. Without an explicit
  // direction, PERSON and AGENT sort ascending and the rest descending.
  private fun arranged(rows: List<SessionRating>, order: String?, ascending: Boolean?): List<SessionRating> {
    // The column name is matched case-insensitively; a null or unknown column sorts by rating
    // time.
    val column = order?.uppercase()
    val key: (SessionRating) -> Comparable<*> = when (column) {
      "PERSON" -> { one -> (one.personName ?: one.personKey).lowercase() }
      "SESSION" -> { one -> one.sessionId }
      "AGENT" -> { one -> one.agentName.lowercase() }
      "SCORE" -> { one -> one.score }
      else -> { one -> one.at }
    }
    val textual = column == "PERSON" || column == "AGENT"
    // An explicit direction wins; otherwise only the two text columns default to ascending.
    val up = ascending ?: textual
    @Suppress("UNCHECKED_CAST")
    val comparator = compareBy<SessionRating, Comparable<Any>>(nullsFirst(naturalOrder<Comparable<Any>>())) {
      key(it) as Comparable<Any>
    }.thenBy { it.id }
    return rows.sortedWith(if (up) comparator else comparator.reversed())
  }

  /**
   * A missing setting leaves both change fields null, and a blank modifier name is reported as
   * null.
   */
  private fun switchView(enabled: Boolean, changed: InstallationSetting?) = UsageTrackingView(
    enabled = enabled,
    changedAt = changed?.lastModifiedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
    changedBy = changed?.lastModifiedBy?.takeIf(String::isNotBlank)
  )

  private companion object {
    const val DEFAULT_PAGE = 25
    const val MAX_PAGE = 200
  }
}
