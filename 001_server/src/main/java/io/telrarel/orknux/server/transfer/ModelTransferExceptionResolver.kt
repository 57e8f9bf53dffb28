/*
 * Maps ModelFileRefusedException thrown by GraphQL data fetchers to a BAD_REQUEST error through
 * the shared refused helper.
 */
package io.telrarel.orknux.server.transfer

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment

import io.telrarel.orknux.server.graphql.refused

import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Turns a refused model file into a BAD_REQUEST GraphQL error. */
@Component
class ModelTransferExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /**
     * Returning null for other exceptions leaves them to the remaining resolvers.
     */
    override fun resolveToSingleError(
        exception: Throwable,
        environment: DataFetchingEnvironment,
    ): GraphQLError? = when (exception) {
        is ModelFileRefusedException -> exception.refused(ErrorType.BAD_REQUEST, environment)
        else -> null
    }
}
