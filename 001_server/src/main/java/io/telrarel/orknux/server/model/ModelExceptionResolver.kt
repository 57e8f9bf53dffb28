/*
 * Sorts exceptions thrown by GraphQL data fetchers into error types for the response, and builds
 * each error through `refused`. Input errors and conflicts become BAD_REQUEST, including the
 * in-use exceptions that block a removal. Not-found exceptions of both this package and the
 * connector package share simple names, so the connector ones are fully qualified, and all of them
 * become NOT_FOUND. A throwable that matches no branch returns null early from inside the `when`,
 * so nothing is built for it.
 */
package io.telrarel.orknux.server.model

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.connector.model.ModelAnswerLimitInvalidException
import io.telrarel.orknux.connector.model.ModelDiscoveryFailedException
import io.telrarel.orknux.connector.model.ModelIdInvalidException
import io.telrarel.orknux.connector.model.ModelKindNotOfferedException
import io.telrarel.orknux.connector.model.ModelNameInvalidException
import io.telrarel.orknux.connector.model.ModelNameTakenException
import io.telrarel.orknux.connector.model.ModelParameterNotTakenException
import io.telrarel.orknux.connector.model.ModelParameterValueInvalidException
import io.telrarel.orknux.connector.model.ModelProviderEndpointInvalidException
import io.telrarel.orknux.connector.model.ModelProviderInAnotherWorkspaceException
import io.telrarel.orknux.connector.model.ModelProviderNameInvalidException
import io.telrarel.orknux.connector.model.ModelProviderNameTakenException
import io.telrarel.orknux.connector.model.ModelProviderToolCapInvalidException
import io.telrarel.orknux.connector.model.NegativePromptNotTakenException
import io.telrarel.orknux.connector.model.ProviderChatApiNotTakenException
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Turns the model module's deliberate `Refusal`s into GraphQL errors. Discovery failures
 * map to `INTERNAL_ERROR`; other throwables are left to the next resolver.
 */
@Component
class ModelExceptionResolver : DataFetcherExceptionResolverAdapter() {

    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? {
        // An exception type missing from every branch falls to `else` and is not turned into an
        // error here, so a new refusal must be added to one of the branches.
        val type = when (exception) {
            is ModelProviderNameTakenException,
            is ModelProviderNameInvalidException,
            is ModelProviderEndpointInvalidException,
            is ModelNameTakenException,
            is ModelNameInvalidException,
            is ModelIdInvalidException,
            is ModelProviderInAnotherWorkspaceException,
            is ModelKindNotOfferedException,
            is ModelParameterNotTakenException,
            is ModelParameterValueInvalidException,
            is ProviderChatApiNotTakenException,
            is ModelProviderToolCapInvalidException,
            is ModelAnswerLimitInvalidException,
            is NegativePromptNotTakenException,
            is ModelInUseException,
            is ModelProviderInUseException -> ErrorType.BAD_REQUEST

            is ModelDiscoveryFailedException -> ErrorType.INTERNAL_ERROR

            is ModelProviderNotFoundException,
            is ModelNotFoundException,
            is io.telrarel.orknux.connector.model.ModelProviderNotFoundException,
            is io.telrarel.orknux.connector.model.ModelNotFoundException -> ErrorType.NOT_FOUND

            else -> return null
        }
        // Every matched case goes through this single call, so all mapped errors share the form
        // `refused` gives them and differ only in type.
        return refused(exception, type, environment)
    }
}
