/*
 * Maps the box exceptions thrown while fetching graphql data onto an error type, and leaves every
 * other exception alone. The when picks the type from the exception's class. refused then builds
 * the returned error from the exception, that type and the fetching environment.
 */
package io.telrarel.orknux.server.box

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Turns the box exceptions into graphql errors of the fitting type.
 */
@Component
class BoxExceptionResolver : DataFetcherExceptionResolverAdapter() {

    override fun resolveToSingleError(
        exception: Throwable,
        environment: DataFetchingEnvironment,
    ): GraphQLError? {
        // Range and validation refusals become BAD_REQUEST, BoxNotFoundException and
        // BoxPortNotFoundException become NOT_FOUND, and the unreachable ones become
        // INTERNAL_ERROR. For example, a BoxCommandWaitOutOfRangeException for 7200 seconds falls
        // in the first group.
        val type = when (exception) {
            is BoxNameTakenException,
            is BoxNameInvalidException,
            is BoxAddressInvalidException,
            is LocalBoxNotRemovableException,
            is LocalBoxNotEditableException,
            is BoxLabelRequiredException,
            is LocalBoxRuntimeUnknownException,
            is LocalBoxMaxSessionsOutOfRangeException,
            is BoxMaxPortsOutOfRangeException,
            is BoxPortCheckOutOfRangeException,
            is BoxPortCheckWaitOutOfRangeException,
            is BoxPortSessionClosedException,
            is LocalBoxTtlOutOfRangeException,
            is LocalBoxIdleTimeoutOutOfRangeException,
            is BoxCommandWaitOutOfRangeException,
            is BoxCommandTimeoutOutOfRangeException,
            is BoxOutputBytesOutOfRangeException,
            is BoxOutputShownOutOfRangeException,
            is LocalBoxOutputKeptOutOfRangeException,
            is BoxRequestTimeoutOutOfRangeException,
            is BoxEditUndoStepsOutOfRangeException,
            is BoxSessionIdleOutOfRangeException,
                -> ErrorType.BAD_REQUEST
            is BoxNotFoundException,
            is BoxPortNotFoundException,
                -> ErrorType.NOT_FOUND
            is BoxUnreachableException,
            is BoxPortUnreachableException,
                -> ErrorType.INTERNAL_ERROR
            else -> return null
        }
        // Reached only for the listed classes, because the else branch returns null first and
        // leaves other exceptions to the next resolver.
        return refused(exception, type, environment)
    }
}
