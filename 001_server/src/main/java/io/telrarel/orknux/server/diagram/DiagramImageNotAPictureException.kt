package io.telrarel.orknux.server.diagram

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

/** Refuses an upload that is not a picture a diagram accepts: PNG, JPEG, GIF, WebP. */
@ResponseStatus(HttpStatus.BAD_REQUEST)
class DiagramImageNotAPictureException(val name: String) :
    RuntimeException("$name is not a picture a diagram can show: PNG, JPEG, GIF or WebP")
