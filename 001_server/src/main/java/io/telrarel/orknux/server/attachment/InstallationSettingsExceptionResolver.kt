package io.telrarel.orknux.server.attachment

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import io.telrarel.orknux.server.user.UnknownTimeZoneException
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Maps the refusals of [InstallationSettingsAPI]'s setters (a value out of its range, a time zone
 * that is none) to BAD_REQUEST, with the refused value under `extensions.arguments`.
 */
@Component
class InstallationSettingsExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /** @see DataFetcherExceptionResolverAdapter.resolveToSingleError */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? =
        when (exception) {
            is UploadMaxOutOfRangeException, is ChatRoundsOutOfRangeException,
            is CompletionContextTurnsOutOfRangeException, is CompletionMaxTokensOutOfRangeException,
            is CompletionTimeoutOutOfRangeException, is ReplySuggestionsOutOfRangeException,
            is ReplySuggestionsMaxTokensOutOfRangeException, is VideoMaxOutOfRangeException,
            is ReviewsPerSessionOutOfRangeException, is DrawingScaleOutOfRangeException,
            is ImagePromptOutOfRangeException, is ImageDrawsOutOfRangeException,
            is ImageHarmonizeStrengthOutOfRangeException, is WidgetsPerChatOutOfRangeException,
            is WidgetTimerLimitOutOfRangeException, is ModelAnswerLimitOutOfRangeException,
            is RateLimitBackoffOutOfRangeException, is CallCheckSecondsOutOfRangeException,
            is SleepSecondsOutOfRangeException, is SleepTimesOutOfRangeException,
            is SubagentsOutOfRangeException, is StepTimeoutOutOfRangeException,
            is ActiveWindowOutOfRangeException, is SessionStoreKeysOutOfRangeException,
            is SessionValueSizeOutOfRangeException,
            is ToolsNamedOutOfRangeException, is SummariesFullOutOfRangeException,
            is SummaryTrimOutOfRangeException,
            is UnknownTimeZoneException,
                -> exception.refused(ErrorType.BAD_REQUEST, environment)
            else -> null
        }
}
