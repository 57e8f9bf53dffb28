package io.telrarel.orknux.server.memory

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Maps memory exceptions to GraphQL errors; anything else is left to other resolvers. */
@Component
class MemoryExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /**
     * Returning null leaves the exception to the other resolvers, so this one claims only its own
     * three.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? {
        // A name clash is the caller's mistake; an unknown memory or catalog id is not found.
        val type = when (exception) {
            is MemoryCatalogNameTakenException -> ErrorType.BAD_REQUEST
            is MemoryNotFoundException, is MemoryCatalogNotFoundException -> ErrorType.NOT_FOUND
            else -> return null
        }
        return exception.refused(type, environment)
    }
}
