package io.telrarel.orknux.server.workspace

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Maps the workspace domain's refusals to the GraphQL error type of what they are. */
@Component
class WorkspaceExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /** @see DataFetcherExceptionResolverAdapter.resolveToSingleError */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = refused(
        exception,
        when (exception) {
            is WorkspaceNotFoundException, is WorkspaceMemberUnknownException -> ErrorType.NOT_FOUND
            is WorkspaceMemberNotRemovableException, is WorkspaceMemberFixedException,
            is WorkspaceLastAdministratorException -> ErrorType.FORBIDDEN
            is WorkspaceNameInvalidException, is WorkspaceNameTakenException,
            is WorkspaceMemberExcludedException, is WorkspaceAdminRoleNotAssignedException,
            is AdminWorkspaceMemberRefusedException, is AdminWorkspaceOpenToOthersException,
            is AdminWorkspaceReachUnknownException, is CommandMarkerInvalidException,
            is TaskTurnsOutOfRangeException, is ScriptTimeoutOutOfRangeException,
            is CompactionSummaryInvalidException, is CompactionSummaryTooLongException,
            is CompactionThresholdInvalidException, is ModelNotFoundForWorkspaceException,
            is ModelNotChatException, is ModelNotImageException, is ModelNotSpeechException,
            is ModelNotTranscriptionException, is WorkspaceMemoryShareUnusableException,
            is VoiceTurnTakingRefusedException -> ErrorType.BAD_REQUEST
            else -> return null
        },
        environment,
    )
}
