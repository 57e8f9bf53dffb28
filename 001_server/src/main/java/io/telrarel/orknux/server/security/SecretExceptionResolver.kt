package io.telrarel.orknux.server.security

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment

import io.telrarel.orknux.connector.security.SecretCredentialAmbiguousException
import io.telrarel.orknux.connector.security.SecretVariableNotFoundException
import io.telrarel.orknux.connector.security.SecretVariableNotSecretException
import io.telrarel.orknux.server.graphql.refused

import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/** Maps the secrets domain's errors to the GraphQL error type of what they are. */
@Component
class SecretExceptionResolver : DataFetcherExceptionResolverAdapter() {
  /** @see DataFetcherExceptionResolverAdapter.resolveToSingleError */
  override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? = refused(
    exception,
    when (exception) {
      is SecretCredentialAmbiguousException, is SecretVariableNotSecretException -> ErrorType.BAD_REQUEST
      is SecretVariableNotFoundException -> ErrorType.NOT_FOUND
      else -> return null
    },
    environment,
  )
}
