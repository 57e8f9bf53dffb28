/*
 * Classifies the interaction exceptions as GraphQL errors and passes the chosen ErrorType to
 * refused, which builds the error.
 */
package io.telrarel.orknux.server.interaction

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Turns interaction exceptions into classified GraphQL errors. */
@Component
class InteractionExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * A missing request becomes NOT_FOUND, while an unknown option, a request already answered or
     * an answer or dismissal refused as invalid becomes BAD_REQUEST; any other exception yields
     * null, leaving it unresolved here for other resolvers.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? =
        when (exception) {
            is InteractionRequestNotFoundException -> ErrorType.NOT_FOUND

            is InteractionOptionUnknownException,
            is InteractionAlreadyAnsweredException,
            is InteractionAnswerInvalidException,
            -> ErrorType.BAD_REQUEST

            else -> null
        }?.let { exception.refused(it, environment) }
}
