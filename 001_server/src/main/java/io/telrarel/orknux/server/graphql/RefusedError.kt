package io.telrarel.orknux.server.graphql

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import org.springframework.graphql.execution.ErrorType

/** Machine key for an exception: its simple class name minus `Exception`, or `Unknown` when it has none. */
fun codeOf(exception: Throwable): String = (exception::class.simpleName ?: "Unknown").removeSuffix("Exception")

/**
 * Builds the typed GraphQL error for [exception]: the caller's
 * classification plus `extensions.code` and, when it is a [Refusal] carrying them,
 * its non-null `extensions.arguments`.
 */
fun refused(exception: Throwable, errorType: ErrorType, environment: DataFetchingEnvironment): GraphQLError =
   GraphQLError.newError()
      .errorType(errorType)
      .message(exception.message)
      .path(environment.executionStepInfo.path)
      .location(environment.field.sourceLocation)
      .extensions(buildMap {
         // For example, SessionNotFoundException reports code SessionNotFound. An anonymous
         // exception class has no simple name, so it reports Unknown.
         put("code", codeOf(exception))
         (exception as? Refusal)?.arguments
            ?.filterValues { it != null }
            ?.let { if (it.isNotEmpty()) put("arguments", it) }
      })
      .build()

/** [refused] called on the exception itself, as most resolvers write it. */
@JvmName("refusedBy")
fun Throwable.refused(errorType: ErrorType, environment: DataFetchingEnvironment): GraphQLError =
   refused(this, errorType, environment)
