package io.telrarel.orknux.server.update

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Maps the server-release surface's typed refusals onto GraphQL errors.
 *
 * The mapping is an explicit list rather than "every RuntimeException"; any other exception is
 * left to the other resolvers.
 */
@Component
internal open class ServerReleaseExceptionResolver : DataFetcherExceptionResolverAdapter() {

	/**
	 * Returning null tells Spring GraphQL that this resolver does not handle the exception, so the
	 * next resolver in the chain gets a chance.
	 */
	override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? {
		// Refusals that come from the request map to BAD_REQUEST, and missing releases or
		// downloads map to NOT_FOUND. An exception type absent from this list gets no error from
		// this resolver.
		val errorType = when (exception) {
			//A refused attempt
			is ServerUpdatesDisabledException, is ServerReleaseSourceDisabledException,
			is ServerReleaseNotActivatableException, is ServerReleasePinnedException,
			is ServerReleaseInUseException, is ServerReleaseAlreadyStoredException,
			is ServerReleaseTooLargeException, is ServerReleaseNotOfferedException,
			is ServerReleaseDownloadMismatchException, is ReleaseJarRefusedException,
			is ServerReleaseUrlRefusedException, is ServerReleaseFetchFailedException,
			is ServerReleaseDownloadRunningException -> ErrorType.BAD_REQUEST

			//Nothing to act on
			is ServerReleaseNotFoundException, is ServerReleaseDownloadNotFoundException -> ErrorType.NOT_FOUND

			//Anything else is not ours to describe
			else -> return null
		}
		// Each listed exception must implement Refusal, since refused presumably builds the error
		// from its message and arguments.
		return refused(exception, errorType, environment)
	}
}
