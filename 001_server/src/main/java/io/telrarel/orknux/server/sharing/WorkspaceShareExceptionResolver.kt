/*
 * Turns the three sharing exceptions into GraphQL errors through refused. A self-share or a
 * duplicate share becomes BAD_REQUEST, and a missing component becomes NOT_FOUND.
 */
package io.telrarel.orknux.server.sharing

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Turns violations of the sharing rules into GraphQL errors. */
@Component
class WorkspaceShareExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /**
     * Returning null for any other exception means this adapter does not handle it, so other
     * resolvers or the default handling can still deal with it.
     */
    override fun resolveToSingleError(
        exception: Throwable,
        environment: DataFetchingEnvironment,
    ): GraphQLError? = when (exception) {
        is ShareToItselfException, is ShareExistsException ->
            refused(exception, ErrorType.BAD_REQUEST, environment)

        is SharedComponentNotFoundException ->
            refused(exception, ErrorType.NOT_FOUND, environment)

        else -> null
    }
}
