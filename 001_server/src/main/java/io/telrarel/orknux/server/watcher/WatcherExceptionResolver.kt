package io.telrarel.orknux.server.watcher

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Maps watcher errors onto a GraphQL error, blaming the request when the caller can fix it. */
@Component
class WatcherExceptionResolver : DataFetcherExceptionResolverAdapter() {

  /**
   * Returning null hands the exception on to the next resolver in the chain. Not-found maps to
   * NOT_FOUND; every other watcher refusal is something the caller can correct, so it is reported
   * as BAD_REQUEST.
   */
  override fun resolveToSingleError(
    exception: Throwable,
    environment: DataFetchingEnvironment,
  ): GraphQLError? =
    when (exception) {
      is WatcherNotFoundException -> exception.refused(ErrorType.NOT_FOUND, environment)
      is WatcherNotActiveException,
      is WatcherMaxSecondsOutOfRangeException,
      is WatcherMinIntervalOutOfRangeException,
      is WatcherMaxPerAgentOutOfRangeException,
      is WatcherMinAgentCheckOutOfRangeException,
      is WatcherLookBackoffInvalidException ->
        exception.refused(ErrorType.BAD_REQUEST, environment)
      else -> null // not a watcher error — left to other resolvers
    }
}
