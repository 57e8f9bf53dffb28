/*
 * Turns session flag exceptions raised while fetching GraphQL data into refused errors. A missing
 * flag maps to NOT_FOUND, and an already-cleared flag maps to BAD_REQUEST.
 */
package io.telrarel.orknux.server.flag

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Maps the session flag exception types to refused GraphQL errors of the matching error type.
 */
@Component
class SessionFlagExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Returning null leaves any other exception unresolved here, so only these two types are
     * mapped by this resolver.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = when (exception) {
        is SessionFlagNotFoundException -> exception.refused(ErrorType.NOT_FOUND, environment)
        is SessionFlagAlreadyClearedException -> exception.refused(ErrorType.BAD_REQUEST, environment)
        else -> null
    }
}
