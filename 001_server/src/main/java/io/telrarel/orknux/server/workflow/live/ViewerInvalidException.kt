/*
 * Thrown for a malformed viewer name, which Spring answers with HTTP 400 Bad Request.
 */
package io.telrarel.orknux.server.workflow.live

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.BAD_REQUEST)
class ViewerInvalidException :
        RuntimeException("A viewer is named with letters, digits and dashes, 64 at most")
