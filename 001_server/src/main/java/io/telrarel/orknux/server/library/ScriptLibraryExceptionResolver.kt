package io.telrarel.orknux.server.library

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Maps the script libraries' refusals to GraphQL errors. */
@Component
class ScriptLibraryExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /**
     * Anything other than the two library refusals returns null, which leaves it to the next
     * resolver. A missing library maps to NOT_FOUND and a refused addition or removal to
     * BAD_REQUEST.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = when (exception) {
        is ScriptLibraryNotFoundException -> refused(exception, ErrorType.NOT_FOUND, environment)
        is ScriptLibraryUnavailableException -> refused(exception, ErrorType.BAD_REQUEST, environment)
        else -> null
    }
}
