package io.telrarel.orknux.server.llm

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Turns the sessions' refusals into GraphQL errors; anything else goes to the next resolver. */
@Component
class LlmSessionExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * For any other exception, `return null` leaves the whole function before refused is called,
     * passing it on to the next resolver.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = refused(
        exception,
        when (exception) {
            is LlmSessionNotFoundException -> ErrorType.NOT_FOUND
            is SessionsNotRemovableException -> ErrorType.FORBIDDEN
            else -> return null
        },
        environment,
    )
}
