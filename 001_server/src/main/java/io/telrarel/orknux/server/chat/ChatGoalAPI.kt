/*
 * Each operation first looks up the chat's session and checks that the caller owns it, then hands
 * off to ChatGoals and wraps any goal it returns in a ChatGoalView. Start and stop also pass the
 * authenticated user's name.
 */
package io.telrarel.orknux.server.chat

import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/// The GraphQL face of goal mode: start, read and stop the goal of a chat the caller owns.
@Controller
class ChatGoalAPI(
    private val goals: ChatGoals,
    private val chats: ChatService,
    private val ownership: ChatOwnership,
) {

    @QueryMapping
    fun chatGoal(@Argument chatId: Long): ChatGoalView? {
        own(chatId)
        // A chat with no current goal yields null rather than an error.
        return goals.current(chatId)?.let(::ChatGoalView)
    }

    @MutationMapping
    fun startChatGoal(@Argument chatId: Long, @Argument input: StartChatGoalInput): ChatGoalView {
        // Ownership is checked before the request is built, so an unowned chat never reaches
        // goals.start.
        own(chatId)
        return ChatGoalView(
            goals.start(
                chatId,
                GoalRequest(
                    input.goal,
                    input.condition,
                    input.maxIterations,
                    input.reviewerModelId,
                    input.reviewerInstructions,
                ),
                currentUser(),
            )
        )
    }

    @MutationMapping
    fun stopChatGoal(@Argument chatId: Long): ChatGoalView? {
        own(chatId)
        return goals.stop(chatId, currentUser())?.let(::ChatGoalView)
    }

    private fun own(chatId: Long) {
        // A chat without a session fails as not found before ownership is even asked.
        val session = chats.session(chatId) ?: throw ChatSessionNotFoundException(chatId)
        ownership.requireOwn(session)
    }

    /**
     * With no authentication in the security context the name falls back to "system".
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"
}
