package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.chat.VoiceAPI
import io.telrarel.orknux.server.graphql.Refusal
import io.telrarel.orknux.server.graphql.codeOf
import io.telrarel.orknux.server.issue.IssueAttachmentAPI
import io.telrarel.orknux.server.issue.IssueAttachmentNotFoundException
import io.telrarel.orknux.server.issue.IssueCommentNotFoundException
import io.telrarel.orknux.server.issue.IssueNotFoundException
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * Renders the refusals of the attachment, issue attachment and voice REST surfaces as the message,
 * the refusal code and its arguments: a file, issue, comment or workspace not found is a 404, the
 * rest a 400.
 */
@RestControllerAdvice(assignableTypes = [AttachmentAPI::class, VoiceAPI::class, IssueAttachmentAPI::class])
class AttachmentExceptionHandler {
    /**
     * Not-found refusals answer 404, so a client can tell a missing file, issue, comment or
     * workspace from a bad request.
     */
    @ExceptionHandler(
        AttachmentNotFoundException::class,
        io.telrarel.orknux.server.workspace.WorkspaceNotFoundException::class,
        IssueNotFoundException::class,
        IssueCommentNotFoundException::class,
        IssueAttachmentNotFoundException::class,
    )
    fun notFound(failure: RuntimeException) = body(HttpStatus.NOT_FOUND, failure)

    @ExceptionHandler(
        AttachmentsDisabledException::class,
        AttachmentTooLargeException::class,
        AttachmentNotPlayableException::class,
        io.telrarel.orknux.server.chat.VoiceRefusedException::class,
        io.telrarel.orknux.server.workspace.ModelNotSpeechException::class,
        io.telrarel.orknux.server.workspace.ModelNotTranscriptionException::class,
    )
    fun refused(failure: RuntimeException) = body(HttpStatus.BAD_REQUEST, failure)

    /**
     * A refused workspace is 403 and a missing sign-in 401, kept apart so a client knows whether
     * signing in would help.
     */
    @ExceptionHandler(io.telrarel.orknux.server.security.WorkspaceForbiddenException::class)
    fun forbidden(failure: RuntimeException) = body(HttpStatus.FORBIDDEN, failure)

    @ExceptionHandler(io.telrarel.orknux.server.security.SignInRequiredException::class)
    fun signIn(failure: RuntimeException) = body(HttpStatus.UNAUTHORIZED, failure)

    /**
     * For a failure that is not a Refusal, "arguments" is present but null.
     */
    private fun body(status: HttpStatus, failure: RuntimeException): ResponseEntity<Map<String, Any?>> =
        ResponseEntity.status(status).body(
            mapOf("message" to failure.message, "code" to codeOf(failure), "arguments" to (failure as? Refusal)?.arguments),
        )
}
