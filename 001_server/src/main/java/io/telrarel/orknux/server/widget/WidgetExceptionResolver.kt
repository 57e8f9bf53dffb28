package io.telrarel.orknux.server.widget

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Reports a [WidgetRefusedException] as a bad request and a [ChatWidgetNotFoundException] as not
 * found, instead of letting GraphQL treat them as internal errors.
 */
@Component
class WidgetExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Returning null for any other exception leaves it to the next resolver, or to GraphQL's
     * default handling.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? {
        val type = when (exception) {
            is WidgetRefusedException -> ErrorType.BAD_REQUEST
            is ChatWidgetNotFoundException -> ErrorType.NOT_FOUND
            else -> return null
        }
        // The exception, error type and environment go together to refused, which builds the error
        // the caller sees.
        return refused(exception, type, environment)
    }
}
