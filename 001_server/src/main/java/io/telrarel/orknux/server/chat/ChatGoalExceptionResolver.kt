/*
 * Spring GraphQL offers every data-fetcher exception to this resolver. Any
 * ChatGoalRefusedException, including the empty-goal, missing-condition and no-agent kinds, is
 * turned into an error by refused.
 */
package io.telrarel.orknux.server.chat

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/// Turns refused goal requests into BAD_REQUEST errors.
@Component
class ChatGoalExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Returning null leaves any other exception to other resolvers or to the default handling.
     */
    override fun resolveToSingleError(
        exception: Throwable,
        environment: DataFetchingEnvironment,
    ): GraphQLError? = when (exception) {
        is ChatGoalRefusedException -> refused(exception, ErrorType.BAD_REQUEST, environment)
        else -> null
    }
}
