package io.telrarel.orknux.server.security

import graphql.ExecutionResult
import graphql.GraphqlErrorBuilder
import graphql.language.OperationDefinition
import graphql.parser.Parser
import org.springframework.graphql.execution.ErrorType
import org.springframework.graphql.server.WebGraphQlInterceptor
import org.springframework.graphql.server.WebGraphQlRequest
import org.springframework.graphql.server.WebGraphQlResponse
import org.springframework.graphql.support.DefaultExecutionGraphQlResponse
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

/**
 * Refuses GraphQL mutations to a read-only token: the token filter lets `/graphql` through for
 * the reads, so the writes are stopped here, before anything runs.
 */
@Component
class ReadOnlyTokenGuard : WebGraphQlInterceptor {

    override fun intercept(request: WebGraphQlRequest, chain: WebGraphQlInterceptor.Chain): Mono<WebGraphQlResponse> {
        // Everything passes unless the token is read-only and the operation writes.
        if (!TokenAccess.readOnly() || !writes(request)) return chain.next(request)
        val refusal = GraphqlErrorBuilder.newError()
            .errorType(ErrorType.FORBIDDEN)
            .message(TokenAccess.REFUSAL)
            .extensions(mapOf("code" to "ReadOnlyToken"))
            .build()
        val result = ExecutionResult.newExecutionResult().addError(refusal).build()
        // The refusal is answered without running the chain, with the error and no data.
        return Mono.just(WebGraphQlResponse(DefaultExecutionGraphQlResponse(request.toExecutionInput(), result)))
    }

    /** Whether the operation asked for is a mutation; a document that does not parse is left to GraphQL. */
    private fun writes(request: WebGraphQlRequest): Boolean = runCatching {
        // With no operation name, any mutation in the document counts, so a document mixing a
        // query and a mutation is refused whole. With a name, only that operation is looked at.
        Parser.parse(request.document).getDefinitionsOfType(OperationDefinition::class.java)
            .filter { request.operationName == null || it.name == request.operationName }
            .any { it.operation == OperationDefinition.Operation.MUTATION }
    }.getOrDefault(false)
}
