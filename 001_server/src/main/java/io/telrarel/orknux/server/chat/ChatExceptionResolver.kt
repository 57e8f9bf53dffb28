package io.telrarel.orknux.server.chat

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.claude.ClaudeCodeUnavailableException
import io.telrarel.orknux.server.graphql.refused
import io.telrarel.orknux.server.rating.ReviewRefusedException
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Maps the Chat module's typed refusals ([ChatTitleInvalidException], [ChatMessageEmptyException],
 * [ChatModelNotChosenException], [ClaudeCodeUnavailableException],
 * [ChatClaudeCodeFilesException], [ChatCannotBeToldMidTurnException], [ChatModelUnusableException],
 * [ChatAgentUnusableException], [ChatAgentMissingException], [ChatLlmSessionUnusableException],
 * [ChatDisabledException], [ChatNothingToRegenerateException], [ChatVideoNotTakenException],
 * [ChatVideoNotCarriedException], [ChatVideoTooLargeException], [ChatAudioNotTakenException],
 * [ChatAudioNotCarriedException], [ChatAudioFormatNotTakenException], [ChatAudioTooLargeException],
 * [ChatSessionNotFoundException] and [ReviewRefusedException]) to GraphQL errors carrying their
 * reason, so the client can show it.
 *
 * Any other exception is left unresolved and surfaces through GraphQL's default handling.
 */
@Component
class ChatExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Returning null leaves the exception to the adapter's default handling, so any exception type
     * not matched here reaches the client as a generic GraphQL error instead of its reason. A new
     * Chat refusal must be added to one of these branches, or its message never reaches the
     * client. The order of branches does not matter while none of these types extends another. If
     * one ever does, the first matching branch decides the error type. ReviewRefusedException maps
     * to BAD_REQUEST like the Chat refusals, but it comes from the rating module.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = when (exception) {
        // Client-correctable refusals → BAD_REQUEST.
        is ChatTitleInvalidException, is ChatMessageEmptyException, is ChatModelNotChosenException,
        is ClaudeCodeUnavailableException, is ChatClaudeCodeFilesException,
        is ChatCannotBeToldMidTurnException, is ChatModelUnusableException,
        is ChatAgentUnusableException, is ChatAgentMissingException, is ChatLlmSessionUnusableException,
        is ChatDisabledException, is ChatNothingToRegenerateException,
        is ChatVideoNotTakenException, is ChatVideoNotCarriedException, is ChatVideoTooLargeException,
        is ChatAudioNotTakenException, is ChatAudioNotCarriedException,
        is ChatAudioFormatNotTakenException, is ChatAudioTooLargeException -> refused(exception, ErrorType.BAD_REQUEST, environment)

        // Missing session → NOT_FOUND.
        is ChatSessionNotFoundException -> refused(exception, ErrorType.NOT_FOUND, environment)
        is ReviewRefusedException -> refused(exception, ErrorType.BAD_REQUEST, environment)
        else -> null
    }
}
