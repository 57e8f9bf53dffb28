package io.telrarel.orknux.server.research

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Turns the research refusals into GraphQL errors: a research, mode, agent, document or workflow
 * that is not there as NOT_FOUND, every other refused request as BAD_REQUEST. Any other exception
 * is left to other resolvers.
 */
@Component
class ResearchExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Returning null leaves the exception to the other resolvers.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? {
        // A new research exception must be added to one of these lists, or this resolver does not
        // answer it.
        val type =
            when (exception) {
                is ResearchAgentNotFoundException,
                is ResearchDocumentNotFoundException,
                is ResearchModeNotFoundException,
                is ResearchModeWorkflowNotFoundException,
                is ResearchNotFoundException,
                -> ErrorType.NOT_FOUND
                is ResearchAgentDisabledException,
                is ResearchAgentModelMissingException,
                is ResearchAgentNotChosenException,
                is ResearchFollowUpsOutOfRangeException,
                is ResearchModeNameInvalidException,
                is ResearchModeNameTakenException,
                is ResearchModeNotReviewedException,
                is ResearchModeSeededException,
                is ResearchModeWorkflowMissingException,
                is ResearchModeWorkflowNotChosenException,
                is ResearchModelFailedException,
                is ResearchNeverRanException,
                is ResearchNothingReadException,
                is ResearchNothingToReadException,
                is ResearchNothingToRestartException,
                is ResearchPlannerNotChosenException,
                is ResearchQuestionMissingException,
                is ResearchQuestionTooLongException,
                is ResearchRestartRefusedException,
                is ResearchReviewRoundsOutOfRangeException,
                is ResearchReviewerNotChosenException,
                is ResearchSearchKeyMissingException,
                is ResearchStageNotInRunException,
                is ResearchStillRunningException,
                is ResearchTooManyWebsitesException,
                is ResearchWebsiteTooLongException,
                is ResearchWriterNotChosenException,
                -> ErrorType.BAD_REQUEST
                else -> return null
            }
        return refused(exception, type, environment)
    }
}
