package io.telrarel.orknux.server.logging

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Turns the refusals of [LogLevelAPI] into GraphQL errors. */
@Component
class LogLevelExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Only these three refusals become BAD_REQUEST errors. A null result leaves every other
     * exception to the next resolver or the default handling.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = when (exception) {
        is LogRootRevertOutOfRangeException,
        is LoggerNameInvalidException,
        is RootLogLevelInheritException -> exception.refused(ErrorType.BAD_REQUEST, environment)
        else -> null
    }
}
