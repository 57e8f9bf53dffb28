/*
 * Classifies exceptions thrown while resolving diagram GraphQL fields. Spring GraphQL passes each
 * data fetcher exception to this resolver. An exception listed in the when gets an ErrorType, and
 * the error itself is built by refused. Returning null hands the exception on to the next resolver
 * in the chain.
 */
package io.telrarel.orknux.server.diagram

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Turns the diagram exceptions into GraphQL errors: missing diagrams and catalogs as
 * NOT_FOUND, refused requests as BAD_REQUEST. Any other exception is left to other resolvers.
 */
@Component
class DiagramExceptionResolver : DataFetcherExceptionResolverAdapter() {

    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? {
        // The checks use is, so subclasses of a listed exception get the same type. Adding a new
        // diagram exception means listing it here, or it falls through to null.
        val type =
            when (exception) {
                is DiagramNotFoundException,
                is DiagramCatalogNotFoundException,
                -> ErrorType.NOT_FOUND
                is DiagramNameInvalidException,
                is DiagramCatalogNameInvalidException,
                is DiagramCatalogNameTakenException,
                is DiagramCatalogNotEmptyException,
                is DiagramDocumentInvalidException,
                is DiagramNotesTooLongException,
                is DiagramDescriptionTooLongException,
                is DiagramTooLargeException,
                is DiagramChangedException,
                is DiagramReadOnlyException,
                is DiagramAnswerFailedException,
                is DiagramSourceInvalidException,
                is DiagramJiraConnectionUnfitException,
                is DiagramFetchMinutesInvalidException,
                -> ErrorType.BAD_REQUEST
                else -> return null
            }
        // Only reached for the listed exceptions, because the else branch returns null straight
        // away.
        return refused(exception, type, environment)
    }
}
