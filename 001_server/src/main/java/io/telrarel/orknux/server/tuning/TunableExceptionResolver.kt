/*
 * Maps the two tunable refusals onto GraphQL error types: an unknown key becomes NOT_FOUND and a
 * value outside the knob's bounds becomes BAD_REQUEST, both built through refused with the
 * request's environment.
 */
package io.telrarel.orknux.server.tuning

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Turns the refusals out of [Tunables] into GraphQL errors the settings page can read.
 */
@Component
class TunableExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Any other exception yields null, so this resolver leaves it unhandled and the remaining
     * resolvers get their turn.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = when (exception) {
        is TunableUnknownException -> exception.refused(ErrorType.NOT_FOUND, environment)
        is TunableOutOfRangeException -> exception.refused(ErrorType.BAD_REQUEST, environment)
        else -> null
    }
}
