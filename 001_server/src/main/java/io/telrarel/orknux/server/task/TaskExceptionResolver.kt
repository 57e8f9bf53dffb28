package io.telrarel.orknux.server.task

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Tells a client why a task it asked for was refused. */
@Component
class TaskExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /**
     * Any other exception gets null, which leaves it to other resolvers or the default handling.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = when (exception) {
        is TaskPromptMissingException, is TaskAgentUnusableException -> refused(exception, ErrorType.BAD_REQUEST, environment)
        is TaskNotFoundException -> refused(exception, ErrorType.NOT_FOUND, environment)
        else -> null
    }
}
