/*
 * Maps the recycle bin's three exception types to GraphQL error types and passes them to the
 * shared refusal builder. Any other exception yields null, leaving it to other resolvers.
 */
package io.telrarel.orknux.server.recyclebin

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment

import io.telrarel.orknux.server.graphql.refused

import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

@Component
class RecycleBinExceptionResolver : DataFetcherExceptionResolverAdapter() {
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? {
        val errorType = when (exception) {
            is RecycleBinEntryNotFoundException -> ErrorType.NOT_FOUND
            is RecycleBinReferenceGoneException -> ErrorType.BAD_REQUEST
            is RecycleBinWorkflowGoneException -> ErrorType.BAD_REQUEST
            else -> return null
        }

        // Only reached for the three listed types, since the else branch returns null from the
        // whole function.
        return refused(exception, errorType, environment)
    }
}
