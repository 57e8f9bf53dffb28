package io.telrarel.orknux.server.dependency

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Maps the dependency graph's refusal to a GraphQL error. */
@Component
class DependencyExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /**
     * Only the not-askable refusal is mapped, as BAD_REQUEST. Returning null leaves every other
     * exception to the other resolvers.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? =
        if (exception is DependencyKindNotAskableException) refused(exception, ErrorType.BAD_REQUEST, environment) else null
}
