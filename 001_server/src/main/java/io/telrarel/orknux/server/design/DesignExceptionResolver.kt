/*
 * Turns exceptions thrown by GraphQL data fetchers for images, videos and their exports, catalogs,
 * wireframes, sheets, documents and grammar checks into a single GraphQL error of a chosen error
 * type. Spring for GraphQL calls the adapter's resolveToSingleError for each fetcher exception. A
 * listed exception picks NOT_FOUND or BAD_REQUEST and is passed, with that type and the fetching
 * environment, to refused. An unlisted exception yields null, which the adapter takes as
 * unresolved, so other resolvers or the framework default handle it.
 */
package io.telrarel.orknux.server.design

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Turns design exceptions into GraphQL errors of a mapped error type; other exceptions are left alone. */
@Component
class DesignExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Only the not-found classes (DesignCatalogNotFoundException, WireframeNotFoundException,
     * SheetNotFoundException, DocumentNotFoundException and DocumentCatalogNotFoundException) map
     * to NOT_FOUND, and every other listed class maps to BAD_REQUEST. Because of the safe call,
     * refused runs only when a branch matched. For example, a DocumentChangedException becomes
     * refused(exception, BAD_REQUEST, environment), while an IllegalStateException reaches else
     * and the method returns null. A new exception class needs its own branch here, or it passes
     * through unresolved.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment) =
        when (exception) {
            is DesignImageRefusedException -> ErrorType.BAD_REQUEST
            is DesignVideoRefusedException -> ErrorType.BAD_REQUEST
            is DesignVideoSettingNotTakenException -> ErrorType.BAD_REQUEST
            is DesignVideoTooLargeException -> ErrorType.BAD_REQUEST
            is DesignVideoExportUnfinishedException -> ErrorType.BAD_REQUEST
            is DesignVideoExportTooLargeException -> ErrorType.BAD_REQUEST
            is DesignVideoExportTimedOutException -> ErrorType.BAD_REQUEST
            is DesignVideoExportFailedException -> ErrorType.BAD_REQUEST
            is DesignCatalogNotFoundException -> ErrorType.NOT_FOUND
            is DesignCatalogNameInvalidException,
            is DesignCatalogNameTakenException,
            is DesignCatalogNotEmptyException,
            is DesignCatalogDefaultException,
            -> ErrorType.BAD_REQUEST
            is WireframeNotFoundException -> ErrorType.NOT_FOUND
            is WireframeNameInvalidException,
            is WireframeDocumentInvalidException,
            is WireframeTooLargeException,
            is WireframeChangedException,
            is WireframeAnswerFailedException,
            -> ErrorType.BAD_REQUEST
            is SheetNotFoundException -> ErrorType.NOT_FOUND
            is SheetNameInvalidException,
            is SheetWorkbookInvalidException,
            is SheetTooLargeException,
            is SheetFormatsTooManyException,
            is SheetChangedException,
            is SheetAnswerFailedException,
            is SheetImportRefusedException,
            is SheetFormatUnknownException,
            -> ErrorType.BAD_REQUEST
            is DocumentNotFoundException,
            is DocumentCatalogNotFoundException,
            -> ErrorType.NOT_FOUND
            is DocumentNameInvalidException,
            is DocumentPageSizeInvalidException,
            is DocumentContentInvalidException,
            is DocumentTooLargeException,
            is DocumentChangedException,
            is DocumentAnswerFailedException,
            is DocumentTranslationLanguageException,
            is DocumentSelectionTooLongException,
            is DocumentCatalogNameInvalidException,
            is DocumentCatalogNameTakenException,
            is DocumentCatalogNotEmptyException,
            is DocumentFormatUnknownException,
            is DocumentSettingInvalidException,
            is GrammarTextTooLongException,
            is GrammarServerInvalidException,
            is GrammarServerUnreachableException,
            is DocumentExportFailedException,
            is DocumentImportFormatUnknownException,
            is DocumentImportTooLargeException,
            is DocumentImportUnreadableException,
            is WireframePictureRefusedException,
            -> ErrorType.BAD_REQUEST
            else -> null
        }?.let { refused(exception, it, environment) }
}
