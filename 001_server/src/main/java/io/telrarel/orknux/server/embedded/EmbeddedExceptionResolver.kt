package io.telrarel.orknux.server.embedded

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Turns the refusals of the built-in tools' settings into GraphQL errors: an HTTP tool rule that
 * cannot be kept, and an unknown search engine, as BAD_REQUEST. Any other exception is left to
 * other resolvers.
 */
@Component
class EmbeddedExceptionResolver : DataFetcherExceptionResolverAdapter() {

    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? {
        val type = when {
            exception is HttpToolRulePatternMissingException ||
                exception is HttpToolRulePatternTooLongException ||
                exception is HttpToolRulePatternInvalidException ||
                exception is HttpToolRuleMethodsMissingException ||
                exception is HttpToolRuleMethodUnknownException -> ErrorType.BAD_REQUEST
            // Only an IllegalArgumentException from setWorkspaceSearch is taken as an unknown
            // engine; the same exception from any other field still goes on to the other
            // resolvers.
            exception is IllegalArgumentException && environment.field.name == "setWorkspaceSearch" -> ErrorType.BAD_REQUEST
            else -> return null
        }
        // Both branches answer BAD_REQUEST, and any exception not listed above has already
        // returned null.
        return refused(exception, type, environment)
    }
}
