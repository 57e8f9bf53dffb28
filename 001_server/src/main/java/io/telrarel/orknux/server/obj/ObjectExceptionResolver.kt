/*
 * Maps object refusals thrown during GraphQL data fetching to client errors. Naming, property,
 * in-use and unreadable-schema failures become BAD_REQUEST, and a missing object becomes
 * NOT_FOUND.
 */
package io.telrarel.orknux.server.obj

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Turns object refusals into GraphQL errors a client can react to. */
@Component
class ObjectExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Any other exception returns null, which leaves it unresolved here, so only the listed types
     * are shaped by this resolver.
     */
    override fun resolveToSingleError(
        exception: Throwable,
        environment: DataFetchingEnvironment
    ): GraphQLError? = when (exception) {
        is ObjectNameTakenException,
        is ObjectNameInvalidException,
        is ObjectPropertyInvalidException,
        is ObjectInUseException,
        is ObjectSchemaUnreadableException -> refused(exception, ErrorType.BAD_REQUEST, environment)
        is ObjectNotFoundException -> refused(exception, ErrorType.NOT_FOUND, environment)
        else -> null
    }
}
