/*
 * Gives an agent two tools, one to send a person's score and review of the current conversation
 * and one to take a review back, and stores each as a SessionRating row. shed builds a
 * per-conversation Shed only when a session id exists and session ratings are on. The Shed parses
 * the tool call's JSON and hands it to send or remove, which check the settings and limits, save
 * the row and log a note through the session recorder. Each ReviewRefusedException becomes a JSON
 * error string, so the agent always gets text it can relay.
 */
package io.telrarel.orknux.server.rating

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.chat.ToolShed
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.usage.Prompter
import io.telrarel.orknux.server.usage.UsageTracking
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.time.OffsetDateTime

/**
 * Lets an agent relay the reviews the people it talks to give it ([RATE] sends what
 * they said; [REMOVE] takes one back). The tool hands the words to Orknux and
 * says whether they arrived.
 *
 * Offered only to a conversation that is recorded, and only when session ratings are switched on;
 * switch them off and every agent's chat loses the tool.
 */
@Service
class RatingTools(
    private val ratings         : SessionRatingRepository,
    private val sessions        : LlmSessionRepository,
    private val usage           : UsageTracking,
    private val settings        : InstallationSettings,
    private val mapper          : ObjectMapper,
    private val recorder        : LlmSessionRecorder,
) {

    /** The shed an agent is lent for one conversation, when reviews apply to it at all. */
    fun shed(agent: Agent, session: Long?): ToolShed? =
        if (session == null || !settings.sessionRatings()) null else Shed(agent.name, session)

    /**
     * Inner so it can reach the outer mapper, send and remove, while binding one agent name and
     * one session id for the whole conversation.
     */
    private inner class Shed(
        private val agentName: String,
        private val session  : Long,
    ) : ToolShed {

        // Uses the outer specs, so the tool names and schemas match what handles and run accept.
        override fun specs(): List<ToolSpec> = this@RatingTools.specs()

        override fun briefing(): String =
            "If the person seems unhappy or disappointed with your work, tell them they can review " +
            "this conversation - a score from 1 to 5 and what went wrong - and send what they give " +
            "you to Orknux with rate_session. When they rate or judge your work of their own accord, " +
            "good or bad (\"I rate this as very good\", \"that was useless\"), that is a review: send " +
            "it with rate_session, asking for the score if they gave none. Do not ask for one " +
            "otherwise, and never review your own work. If they ask for a review they gave to be " +
            "taken back, take it back with remove_session_rating."

        override fun handles(name: String): Boolean =
            name == RATE || name == REMOVE

        // Any call that reaches this point is treated as RATE unless its name is REMOVE, so
        // handles must be checked first.
        override fun run(call: ToolCall): String {
            val arguments = runCatching {
                // Blank arguments count as an empty object. A bare remove call then withdraws the
                // latest review, and a bare rate call is refused for its missing score.
                mapper.readTree(call.arguments.ifBlank { "{}" })
            }.getOrNull() ?: return refusal("The arguments were not JSON.")
            // Handled before score parsing, since removal takes no score.
            if (call.name == REMOVE) return removing(arguments)
            val scoring = arguments.path(SCORE)
            // Only the type is checked here; the range is checked in send. Given 7, this yields 7
            // and send refuses it, while 4.5 yields null and is refused here.
            val scored  = scoring.scoreOf()
                ?: return refusal("Give $SCORE as a whole number from $LOWEST to $HIGHEST; ask the person if they gave none.")
            // A review given as a number or object is dropped rather than refused.
            val review = arguments.path(REVIEW).takeIf { it.isString }?.stringValue()
            return try {
                // With fromChat left false, send gates this on the session ratings setting, not on
                // chat reviews.
                val sent = send(session, agentName, usage.prompterOf(session), scored, review)
                mapper.writeValueAsString(mapOf("sent" to true, "id" to sent.id))
            } catch (refused: ReviewRefusedException) {
                refusal("${refused.message} Tell the person theirs was not sent.")
            }
        }

        private fun removing(arguments: JsonNode): String {
            val asked = arguments.path(ID)
            // A missing or null id means the latest review. A present id must parse like a score,
            // so "12" and 12 both select review 12, while "twelve" is refused.
            val id = if (asked.isMissingNode || asked.isNull) null
                     else asked.scoreOf()?.toLong()
                         ?: return refusal("Give $ID as the whole number $RATE answered with, or leave it out.")
            return try {
                val taken = remove(session, id)
                mapper.writeValueAsString(mapOf("removed" to true, "id" to taken.id, "score" to taken.score))
            } catch (refused: ReviewRefusedException) {
                refusal("${refused.message} Tell the person nothing was taken back.")
            }
        }

        // Accepts a JSON integer, or a string holding one once trimmed. For example " 3 " gives 3;
        // true, 3.0 or "3.0" give null.
        private fun JsonNode.scoreOf(): Int? =
            when {
                isIntegralNumber -> asInt()
                isString         -> stringValue().trim().toIntOrNull()
                else             -> null
            }

        // Errors are returned as JSON rather than thrown, so the agent can read them and tell the
        // person.
        private fun refusal(said: String) =
            mapper.writeValueAsString(mapOf("error" to said))
    }

    /** The two tools, as the agent sees them. */
    fun specs(): List<ToolSpec> = listOf(
        ToolSpec(
            name        = RATE,
            description = "Sends Orknux the review the person you are talking to gave this " +
                          "conversation: their score from $LOWEST (poor) to $HIGHEST (excellent), and " +
                          "what they wrote about it if anything. Only what they gave you - never " +
                          "your own view of how it went. If they wrote a review without a score, " +
                          "ask them for one before sending it.",
            parameters  = listOf(
                ToolParameterSpec(
                    name         = SCORE,
                    description  = "Their score, a whole number from $LOWEST to $HIGHEST.",
                    required     = true,
                    schema = mapOf(
                        "type"    to "integer",
                        "minimum" to LOWEST,
                        "maximum" to HIGHEST,
                    ),
                ),
                ToolParameterSpec(
                    name        = REVIEW,
                    description = "What they wrote about it, in their own words; leave out if nothing.",
                    required    = false,
                ),
            ),
        ),
        ToolSpec(
            name        = REMOVE,
            description = "Takes back a review this conversation sent with $RATE, when the person " +
                          "asks for theirs to be withdrawn or sent it by mistake. The latest one " +
                          "unless you give the $ID $RATE answered with.",
            parameters  = listOf(
                ToolParameterSpec(
                    name           = ID,
                    description    = "The $ID $RATE answered with; leave out for the latest review " +
                                       "this conversation sent.",
                    required       = false,
                    schema = mapOf("type" to "integer"),
                ),
            ),
        ),
    )

    /**
     * Takes back one of this conversation's reviews - the given id, or the latest - without
     * removing the row: it is kept, stamped withdrawn.
     */
    fun remove(session: Long, id: Long?): SessionRating {
        // Only reviews not yet withdrawn are considered, oldest first. With no id the last of them
        // is taken. With an id, a review that is already withdrawn or belongs to another session
        // is reported as not sent.
        val chosen = ratings.findBySessionIdOrderByAtAsc(session)
            .filter { it.withdrawnAt == null }
            .let { held -> if (id != null) held.firstOrNull { it.id == id } else held.lastOrNull() }
            ?: throw ReviewRefusedException(
                if (id == null) "This conversation has sent no review to take back."
                else "This conversation sent no review $id."
            )
        // Once stamped, the row drops out of later removals and out of the per-session count in
        // send.
        chosen.withdrawnAt = OffsetDateTime.now()
        ratings.save(chosen)
        // Falls back to the person's key when no name was recorded.
        recorder.note(session,
            "${chosen.personName ?: chosen.personKey} took back their review: ${chosen.score} / $HIGHEST")
        return chosen
    }

    /**
     * Sends a review of [session], as [who] said it. Failures say so plainly, and the tool
     * hands what is said back to the agent, which relays it.
     */
    fun send(
        session   : Long,
        agentName : String,
        who       : Prompter,
        score     : Int,
        review    : String?,
        fromChat  : Boolean = false,
    ): SessionRating {
        // fromChat picks which switch governs the call: chat reviews for chat, session ratings
        // otherwise.
        if (fromChat && !settings.chatReviews())
            throw ReviewRefusedException("Chat reviews are switched off in Admin > Reports.")
        if (!fromChat && !settings.sessionRatings())
            throw ReviewRefusedException("Session ratings are switched off in Admin > Reports.")
        // Scores must fall within 1 to 5 inclusive.
        if (score !in LOWEST..HIGHEST)
            throw ReviewRefusedException("$score is not a score: give one from $LOWEST to $HIGHEST.")
        val max = settings.reviewsPerSession()
        // Only reviews that are not withdrawn count, so taking one back frees a place. If the
        // limit is 3 and 3 are held, the call is refused; after one is withdrawn, 2 are counted
        // and the next is accepted.
        if (ratings.countBySessionIdAndWithdrawnAtIsNull(session) >= max)
            throw ReviewRefusedException("This conversation has already sent $max reviews, which is as many as one may.")
        // The review is about the conversation, so it has to still be kept.
        val conversation = sessions.findByIdOrNull(session)
            ?: throw ReviewRefusedException("This conversation is no longer kept.")
        // A review that is blank after trimming is stored as null, so the note below leaves out
        // the dash.
        val saved = ratings.save(SessionRating(
            at        = OffsetDateTime.now(),
            workspaceId = conversation.workspaceId,
            sessionId = session,
            agentName = agentName,
            score     = score,
            review    = review?.trim()?.takeIf(String::isNotEmpty),
            source    = who.source,
            connectionId = who.connectionId,
            personKey     = who.key,
            personName    = who.name,
        ))
        // Writes the saved score and review, not the raw input, so the note matches the row.
        recorder.note(session,
            "${who.name ?: who.key} reviewed this chat: ${saved.score} / $HIGHEST" +
            (saved.review?.let { " - $it" } ?: ""))
        return saved
    }

    /**
     * The tool and parameter names are shared by specs and by run's parsing. LOWEST and HIGHEST
     * set the schema bounds, the check in send and the denominator in the notes.
     */
    companion object {
        const val RATE      = "rate_session"
        const val REMOVE    = "remove_session_rating"
        const val REVIEW    = "review"
        const val SCORE     = "score"
        const val ID        = "id"
        const val LOWEST    = 1
        const val HIGHEST   = 5
    }
}
