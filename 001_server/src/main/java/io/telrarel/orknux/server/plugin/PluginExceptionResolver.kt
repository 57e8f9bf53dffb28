/*
 * Turns failures thrown while fetching GraphQL data into typed GraphQL errors, but only for a
 * fixed set of plugin and marketplace exceptions. Spring's resolver adapter calls
 * resolveToSingleError for each failed fetch. Returning null lets other registered resolvers
 * handle the exception. Each recognised exception is sorted into bad request, internal error or
 * not found. It is then passed to refused with the fetch environment to build the error.
 */
package io.telrarel.orknux.server.plugin

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Maps plugin refusals to GraphQL error types; anything else is left to other resolvers.
 */
@Component
class PluginExceptionResolver : DataFetcherExceptionResolverAdapter() {
    override fun resolveToSingleError(
        exception: Throwable,
        environment: DataFetchingEnvironment,
    ): GraphQLError? {
        // The else branch returns from the whole method, so only listed types reach refused. For
        // example, PluginEmptyException maps to BAD_REQUEST and PluginDigestMismatchException maps
        // to INTERNAL_ERROR; since `is` also matches subclasses, they share their parent's type.
        val type =
            when (exception) {
                is PluginEmptyException,
                is PluginTooLargeException,
                is PluginNotJavaScriptException,
                is PluginNotTextException,
                is PluginContractException,
                is PluginApiVersionUnsupportedException,
                is PluginDeclarationInvalidException,
                is PluginIdInvalidException,
                is PluginPermissionUnknownException,
                is PluginCapabilityUnknownException,
                is PluginAgreementNeededException,
                is PluginInUseException,
                is PluginFunctionInUseException,
                is PluginObjectInUseException,
                is PluginParameterUnknownException,
                is PluginParameterAmbiguousException,
                is PluginParameterEmptyException,
                is PluginParameterNotSecretException,
                is PluginParameterNotValueException,
                is PluginParameterVariableElsewhereException,
                is PluginZipInvalidException,
                is PluginUrlInvalidException,
                -> ErrorType.BAD_REQUEST

                is io.telrarel.orknux.server.plugin.MarketplaceUnreachableException,
                is PluginUrlUnreachableException,
                is PluginDigestMismatchException,
                -> ErrorType.INTERNAL_ERROR

                is PluginNotFoundException,
                is io.telrarel.orknux.server.plugin.MarketplaceOfferingUnknownException,
                -> ErrorType.NOT_FOUND

                else -> return null
            }
        // The original exception goes along with the chosen type, so refused can build the error
        // from it.
        return refused(exception, type, environment)
    }
}
