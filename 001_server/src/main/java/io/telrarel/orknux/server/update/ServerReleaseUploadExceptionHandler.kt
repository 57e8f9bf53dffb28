package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal
import io.telrarel.orknux.server.graphql.codeOf
import io.telrarel.orknux.server.security.AdminRequiredException
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * Renders server-release refusals on the REST upload surface as a 400 (a 403 for a person who is
 * not an administrator) with the message, the refusal code and its arguments. Scoped to [ServerReleaseAPI] so it does not handle other
 * APIs' failures.
 */
@RestControllerAdvice(assignableTypes = [ServerReleaseAPI::class])
class ServerReleaseUploadExceptionHandler {
    /**
     * Only the types listed here become a 400; ServerReleaseUrlRefusedException is not listed, so
     * this handler never renders it.
     */
    @ExceptionHandler(
        ServerUpdatesDisabledException::class,
        ServerReleaseSourceDisabledException::class,
        ServerReleaseAlreadyStoredException::class,
        ServerReleaseTooLargeException::class,
        ReleaseJarRefusedException::class,
    )
    /**
     * ServerUpdatesDisabledException is not a Refusal, so its "arguments" entry comes out null
     * rather than failing the cast.
     */
    fun refused(failure: RuntimeException): ResponseEntity<Map<String, Any?>> = body(HttpStatus.BAD_REQUEST, failure)

    @ExceptionHandler(AdminRequiredException::class)
    fun forbidden(failure: RuntimeException): ResponseEntity<Map<String, Any?>> = body(HttpStatus.FORBIDDEN, failure)

    private fun body(status: HttpStatus, failure: RuntimeException): ResponseEntity<Map<String, Any?>> = ResponseEntity
        .status(status)
        .body(
            mapOf(
                "message" to failure.message,
                "code" to codeOf(failure),
                "arguments" to (failure as? Refusal)?.arguments,
            ),
        )
}
