package io.telrarel.orknux.server.command

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Tells a client why a command run it asked for was refused: the switch is
 * off, the command is blank, the language is not one this server runs,
 * elevation was asked for where it does not exist, or the run is not found.
 */
@Component
class CommandRunExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /**
     * Returning null for any other exception lets the next resolver handle it, so only the
     * refusals from this package are mapped here.
     */
    override fun resolveToSingleError(
        exception: Throwable,
        environment: DataFetchingEnvironment,
    ): GraphQLError? = when (exception) {
        is CommandRunsOffException ->
            refused(exception, ErrorType.FORBIDDEN, environment)
        is CommandEmptyException,
        is CommandLanguageUnrunnableException,
        is CommandElevationUnavailableException ->
            refused(exception, ErrorType.BAD_REQUEST, environment)
        is CommandRunNotFoundException ->
            refused(exception, ErrorType.NOT_FOUND, environment)
        else -> null
    }
}
