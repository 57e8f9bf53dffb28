package io.telrarel.orknux.server.security

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment

import io.telrarel.orknux.server.graphql.refused

import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Maps the security domain's errors to the GraphQL error type of what they are, instead of leaving them as `INTERNAL_ERROR`.
 */
@Component
class SecurityExceptionResolver : DataFetcherExceptionResolverAdapter() {
  /** @see DataFetcherExceptionResolverAdapter.resolveToSingleError */
  override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = refused(
    exception,
    when (exception) {
      /** Reported as not found, so the workspace isn't revealed. */
      is WorkspaceForbiddenException -> ErrorType.NOT_FOUND
      is AdminRequiredException -> ErrorType.FORBIDDEN
      is SignInRequiredException -> ErrorType.UNAUTHORIZED
      is WorkspaceAdminRequiredException, is SecretReadForbiddenException -> ErrorType.FORBIDDEN
      is DesktopNetworkUnavailableException -> ErrorType.BAD_REQUEST
      else -> return null
    },
    environment,
  )
}
