/*
 * Turns the two transfer refusals, a refused integration file and a taken template name, into
 * BAD_REQUEST GraphQL errors built by refused.
 */
package io.telrarel.orknux.server.transfer

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Turns a refused integration file into a bad-request GraphQL error. */
@Component
class IntegrationTemplateExceptionResolver : DataFetcherExceptionResolverAdapter() {

    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? =
        if (exception is IntegrationFileRefusedException || exception is ComponentTemplateNameTakenException) {
            refused(exception, ErrorType.BAD_REQUEST, environment)
        } else {
            // Returning null declines the exception, so it goes on to whatever other resolvers are
            // registered.
            null
        }
}
