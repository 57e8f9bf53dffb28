/*
 * Turns the schedule exceptions into GraphQL errors: an unknown schedule becomes NOT_FOUND, while
 * a schedule that is not active or a guard value out of range becomes BAD_REQUEST.
 */
package io.telrarel.orknux.server.schedule

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Maps the schedule boundary to GraphQL error types. */
@Component
class ScheduleExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Returning null for any other exception leaves it to other resolvers or to the default
     * handling.
     */
    override fun resolveToSingleError(
        exception: Throwable,
        environment: DataFetchingEnvironment,
    ): GraphQLError? =
        when (exception) {
            is ScheduleNotFoundException -> exception.refused(ErrorType.NOT_FOUND, environment)
            is ScheduleNotActiveException,
            is ScheduleMinIntervalOutOfRangeException,
            is ScheduleMaxPerAgentOutOfRangeException,
            -> exception.refused(ErrorType.BAD_REQUEST, environment)
            else -> null
        }
}
